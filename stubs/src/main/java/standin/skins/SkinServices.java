// Replacement of the skin services SkinFetcher calls (Mojang profile API, Mojang session server,
// MineSkin API) for the stand-in: one small HTTP server on 127.0.0.1 answering all three under one
// base address, doing the work from its input and signing with its own RSA key.
package standin.skins;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class SkinServices {
    private static final KeyPair KEYS = newKeys();
    /** Profiles handed out so far (id -> name), so the session server can answer for an id. */
    private static final Map<UUID, String> PROFILES = new ConcurrentHashMap<>();
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private static String base;
    /** Requests being answered, and when the last answer went out (for the host's tick grace). */
    private static final java.util.concurrent.atomic.AtomicInteger BUSY = new java.util.concurrent.atomic.AtomicInteger();
    private static volatile long lastAnswer;

    private SkinServices() {}

    /** Starts the server on a free loopback port (once per JVM), waits until it answers, returns its base URL. */
    public static synchronized String start() {
        if (base != null) {
            return base;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/users/profiles/minecraft/", handler(SkinServices::profile));
            server.createContext("/session/minecraft/profile/", handler(SkinServices::session));
            server.createContext("/generate/url", handler(SkinServices::mineSkin));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "skin-services");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes the daemon flag of the thread that starts it, so the
            // server never keeps the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Waits until it answers (this also readies the JDK's HTTP client, so a first fetch
            // is not slowed by its start-up).
            CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/users/profiles/minecraft/Steve")).build(),
                    HttpResponse.BodyHandlers.discarding());
            return base;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Could not start the skin services", e);
        }
    }

    /** The UUID of an online player of that name (name-based, case-insensitive). */
    public static UUID uuidFor(String name) {
        return UUID.nameUUIDFromBytes(("OnlinePlayer:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    }

    /** The signed textures property of that player, naming a skin made for the name. */
    public static Property textures(UUID id, String name) {
        PROFILES.put(id, name);
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", undashed(id));
        value.addProperty("profileName", name);
        String hash = HexFormat.of().formatHex(sha256(name.toLowerCase(Locale.ROOT)));
        value.add("textures", skin("http://textures.minecraft.net/texture/" + hash, false));
        return signed(value);
    }

    /** Whether a request is being answered or one was answered within the last millis. */
    public static boolean busy(long millis) {
        return BUSY.get() > 0 || System.currentTimeMillis() - lastAnswer < millis;
    }

    /** The key the textures values are signed with (SHA1withRSA). */
    public static PublicKey publicKey() {
        return KEYS.getPublic();
    }

    // ---------------------------------------------------------------- the three services

    /** Mojang profile API: GET /users/profiles/minecraft/{name} -> {id, name}. */
    private static Reply profile(HttpExchange ex) {
        String name = ex.getRequestURI().getPath().substring("/users/profiles/minecraft/".length());
        if (!name.matches("[A-Za-z0-9_]{3,16}")) {
            return Reply.error(404, "Couldn't find any profile with name " + name);
        }
        UUID id = uuidFor(name);
        PROFILES.put(id, name);
        JsonObject out = new JsonObject();
        out.addProperty("id", undashed(id));
        out.addProperty("name", name);
        return new Reply(200, out);
    }

    /** Session server: GET /session/minecraft/profile/{id}[?unsigned=false] -> id, name, properties. */
    private static Reply session(HttpExchange ex) {
        String raw = ex.getRequestURI().getPath().substring("/session/minecraft/profile/".length());
        String name = null;
        UUID id = null;
        if (raw.matches("[0-9a-fA-F]{32}")) {
            id = UUID.fromString(raw.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
            name = PROFILES.get(id);
        }
        if (name == null) {
            return Reply.error(404, "No profile with id " + raw);
        }
        Property textures = textures(id, name);
        JsonObject prop = new JsonObject();
        prop.addProperty("name", textures.name());
        prop.addProperty("value", textures.value());
        // As the real service, the signature is only sent when asked for.
        if ("unsigned=false".equals(ex.getRequestURI().getQuery())) {
            prop.addProperty("signature", textures.signature());
        }
        JsonArray props = new JsonArray();
        props.add(prop);
        JsonObject out = new JsonObject();
        out.addProperty("id", raw);
        out.addProperty("name", name);
        out.add("properties", props);
        return new Reply(200, out);
    }

    /** MineSkin: POST /generate/url {url, variant} -> data.texture {value, signature, url}. */
    private static Reply mineSkin(HttpExchange ex) throws IOException {
        JsonObject in = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        String url = in.has("url") ? in.get("url").getAsString() : "";
        boolean slim = in.has("variant") && "slim".equals(in.get("variant").getAsString());
        byte[] png;
        try {
            HttpResponse<byte[]> resp = CLIENT.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            if (resp.statusCode() != 200) {
                return Reply.error(400, "Could not download " + url + ": HTTP " + resp.statusCode());
            }
            png = resp.body();
        } catch (IOException | IllegalArgumentException | InterruptedException e) {
            // A refused connection carries no message, so its type stands in.
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return Reply.error(400, "Could not download " + url + ": " + reason);
        }
        byte[] magic = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        BufferedImage image = null;
        if (png.length > 8 && Arrays.equals(png, 0, 8, magic, 0, 8)) {
            try {
                image = ImageIO.read(new ByteArrayInputStream(png));
            } catch (IOException e) {
                // Left null: a broken PNG is refused below like any other non-image.
            }
        }
        if (image == null) {
            return Reply.error(400, "Not a PNG image");
        }
        if (image.getWidth() != 64 || (image.getHeight() != 64 && image.getHeight() != 32)) {
            return Reply.error(400, "Skin must be 64x64 or 64x32, got " + image.getWidth() + "x" + image.getHeight());
        }
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.add("textures", skin(url, slim));
        Property signed = signed(value);
        JsonObject texture = new JsonObject();
        texture.addProperty("value", signed.value());
        texture.addProperty("signature", signed.signature());
        texture.addProperty("url", url);
        JsonObject data = new JsonObject();
        data.addProperty("variant", slim ? "slim" : "classic");
        data.add("texture", texture);
        JsonObject out = new JsonObject();
        out.add("data", data);
        return new Reply(200, out);
    }

    // ---------------------------------------------------------------- helpers

    private record Reply(int status, JsonObject body) {
        static Reply error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("error", message);
            return new Reply(status, body);
        }
    }

    private interface Service {
        Reply answer(HttpExchange ex) throws IOException;
    }

    /** Sends the service's reply as JSON; an unexpected failure is answered with 500 and its message. */
    private static HttpHandler handler(Service service) {
        return ex -> {
            BUSY.incrementAndGet();
            Reply reply;
            try {
                reply = service.answer(ex);
            } catch (RuntimeException | IOException e) {
                reply = Reply.error(500, String.valueOf(e));
            }
            byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(reply.status(), bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
            lastAnswer = System.currentTimeMillis();
            BUSY.decrementAndGet();
        };
    }

    /** {SKIN: {url, metadata: {model: "slim"}}}, the metadata only for the slim model. */
    private static JsonObject skin(String url, boolean slim) {
        JsonObject skin = new JsonObject();
        skin.addProperty("url", url);
        if (slim) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("model", "slim");
            skin.add("metadata", metadata);
        }
        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);
        return textures;
    }

    /** A textures property: base64 of the JSON, signed (SHA1withRSA, base64) with this key. */
    private static Property signed(JsonObject json) {
        String value = Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(KEYS.getPrivate());
            signature.update(value.getBytes(StandardCharsets.US_ASCII));
            return new Property("textures", value, Base64.getEncoder().encodeToString(signature.sign()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String undashed(UUID id) {
        return id.toString().replace("-", "");
    }
}
