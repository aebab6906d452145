// Stand-in for Minecraft's ByteBufCodecs: ready-made stream codecs for primitive values and lists.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

public interface ByteBufCodecs {
    /** One byte: 1 for true, 0 for false (any non-zero byte reads as true). */
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(
            (buf, value) -> buf.writeBoolean(value),
            ByteBuf::readBoolean);

    /** Variable-length int: 7 bits per byte, low bits first, high bit set while more bytes follow (1 to 5 bytes). */
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buf, value) -> writeVarInt(buf, value),
            ByteBufCodecs::readVarInt);

    /** Eight-byte IEEE 754 double, big-endian. */
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(
            (buf, value) -> buf.writeDouble(value),
            ByteBuf::readDouble);

    /** Turns an element codec into a list codec: a VAR_INT count, then each element; counts above maxSize are rejected. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        // Counts above maxSize throw IllegalArgumentException on write and IllegalStateException
        // on read here; the game throws Netty's EncoderException and DecoderException.
        return elementCodec -> StreamCodec.of(
                (buf, values) -> {
                    int size = values.size();
                    if (size > maxSize) {
                        throw new IllegalArgumentException("List of " + size + " elements is larger than the maximum of " + maxSize);
                    }
                    writeVarInt(buf, size);
                    for (V value : values) {
                        elementCodec.encode(buf, value);
                    }
                },
                buf -> {
                    int size = readVarInt(buf);
                    if (size < 0) {
                        throw new IllegalStateException("List has a negative element count: " + size);
                    }
                    if (size > maxSize) {
                        throw new IllegalStateException("List of " + size + " elements is larger than the maximum of " + maxSize);
                    }
                    List<V> values = new ArrayList<>(Math.min(size, 65536));
                    for (int i = 0; i < size; i++) {
                        values.add(elementCodec.decode(buf));
                    }
                    return values;
                });
    }

    private static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private static int readVarInt(ByteBuf buf) {
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (!buf.isReadable()) {
                throw new IllegalStateException("Buffer ended inside a VarInt");
            }
            byte b = buf.readByte();
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IllegalStateException("VarInt is longer than 5 bytes");
    }
}
