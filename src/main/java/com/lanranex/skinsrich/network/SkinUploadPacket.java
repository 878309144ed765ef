/*
 * Carries the PNG bytes picked by the /skinfile command to the server, which passes them to
 * SkinsRichServer.handleUpload through NetworkHandler.
 */
package com.lanranex.skinsrich.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public record SkinUploadPacket(byte[] png) implements CustomPacketPayload {

    /**
     * Byte limit on the PNG, about 29 KiB, which SkinImagePacket reuses so relayed images share
     * the same bound.
     */
    public static final int MAX_PNG_BYTES = 30_000;

    public static final Identifier ID = Identifier.parse("skinsrich:skin_upload");

    public static final CustomPacketPayload.Type<SkinUploadPacket> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * A single length-prefixed byte array, so oversized arrays fail the codec instead of reaching
     * the handler.
     */
    public static final StreamCodec<FriendlyByteBuf, SkinUploadPacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.byteArray(MAX_PNG_BYTES),
        SkinUploadPacket::png,
        SkinUploadPacket::new
    );

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
