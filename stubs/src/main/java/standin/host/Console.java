// Stand-in for the dedicated server's console: starts the host and runs each line read from
// standard input until end of input or "stop"; all output goes to standard output.
package standin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws IOException {
        // Before any logger exists: the mod's log goes to standard output, without timestamps.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "false");
        Host host = Host.start(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !host.stopped() && (line = in.readLine()) != null; ) {
            host.line(line);
        }
        host.stop();
        System.out.flush();
        System.exit(0);
    }
}
