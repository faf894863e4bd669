// Stand-in for Minecraft's PacketCodec (intermediary class_9139): a packet's encoder and decoder
// in one.
package net.minecraft;

public interface class_9139<B, V> extends class_9141<B, V>, class_9142<B, V> {
    /** Joins an encoder and a decoder. */
    static <B, V> class_9139<B, V> of(class_9142<B, V> encoder, class_9141<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public V decode(B buf) {
                return decoder.decode(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.encode(buf, value);
            }
        };
    }
}
