// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): a netty ByteBuf wrapping
// another one (every ByteBuf method goes to the wrapped buffer), plus VarInt and int-array coding.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

public class class_2540 extends WrappedByteBuf {
    public class_2540(ByteBuf parent) {
        super(parent);
    }

    /** writeVarInt: 7 bits per byte, low groups first, the high bit set while more follow. */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** writeIntArray: the length, then each element, all as VarInts. */
    public class_2540 method_10806(int[] values) {
        method_10804(values.length);
        for (int v : values) {
            method_10804(v);
        }
        return this;
    }

    public int[] readIntArray() {
        int[] values = new int[readVarInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readVarInt();
        }
        return values;
    }

    /** writeByte returning this buffer's own type. */
    public class_2540 method_52997(int value) {
        writeByte(value);
        return this;
    }
}
