// Stand-in for Minecraft's ByteBufCodecs: the codecs the mod's payloads are made of, with the
// game's limits (a byte array or string over its maximum fails to encode and to decode).
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private static final int MAX_STRING_LENGTH = 32767;

    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL =
            StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);

    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buffer, text) -> {
                // These checks throw IllegalArgumentException, where Minecraft throws Netty's
                // EncoderException or DecoderException.
                if (text.length() > MAX_STRING_LENGTH)
                    throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + MAX_STRING_LENGTH + ")");
                byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
                buffer.writeVarInt(utf8.length).writeBytes(utf8);
            },
            buffer -> {
                int length = buffer.readVarInt();
                // Only the encoded byte count is checked here, unlike Minecraft, which also
                // rejects a decoded string over 32767 characters.
                if (length > MAX_STRING_LENGTH * 3)
                    throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + ")");
                return new String(buffer.readBytes(length), StandardCharsets.UTF_8);
            });

    private ByteBufCodecs() {}

    public static StreamCodec<FriendlyByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of(
                (buffer, bytes) -> {
                    if (bytes.length > maxSize)
                        throw new IllegalArgumentException("ByteArray with size " + bytes.length + " is bigger than allowed " + maxSize);
                    buffer.writeVarInt(bytes.length).writeBytes(bytes);
                },
                buffer -> {
                    int length = buffer.readVarInt();
                    if (length > maxSize)
                        throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxSize);
                    return buffer.readBytes(length);
                });
    }
}
