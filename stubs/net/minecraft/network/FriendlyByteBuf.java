// Stand-in for Minecraft's FriendlyByteBuf: a growing byte buffer that the payload codecs write,
// then read back, in the game's wire formats (VarInt lengths, big-endian longs).
package net.minecraft.network;

import java.util.Arrays;

/**
 * Backed by a byte array that doubles when full, unlike Minecraft's, which wraps a Netty ByteBuf.
 */
public class FriendlyByteBuf {
    private byte[] bytes = new byte[256];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("No bytes left to read");
        return bytes[readerIndex++];
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) writeByte((int) (value >>> shift));
        return this;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = (value << 8) | (readByte() & 0xFF);
        return value;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeBytes(byte[] data) {
        for (byte b : data) writeByte(b);
        return this;
    }

    public byte[] readBytes(int length) {
        if (length < 0 || length > writerIndex - readerIndex) throw new IndexOutOfBoundsException("Not enough bytes to read " + length);
        byte[] data = Arrays.copyOfRange(bytes, readerIndex, readerIndex + length);
        readerIndex += length;
        return data;
    }
}
