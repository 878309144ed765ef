/*
 * Relays a player's raw skin PNG and slim flag from the server to clients, where
 * ClientSkinManager.updateSkinImage receives all three fields. Because its byte cap is the upload
 * constant, raising the upload limit on its own would let an accepted upload fail on relay.
 */
package com.lanranex.skinsrich.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public record SkinImagePacket(UUID playerUUID, byte[] png, boolean slim) implements CustomPacketPayload {

    public static final Identifier ID = Identifier.parse("skinsrich:skin_image");

    /**
     * NetworkHandler registers this type as clientbound together with STREAM_CODEC.
     */
    public static final CustomPacketPayload.Type<SkinImagePacket> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * The byte cap is SkinUploadPacket.MAX_PNG_BYTES, so any accepted upload also fits when
     * relayed; longer arrays fail the codec.
     */
    public static final StreamCodec<FriendlyByteBuf, SkinImagePacket> STREAM_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC,
        SkinImagePacket::playerUUID,
        ByteBufCodecs.byteArray(SkinUploadPacket.MAX_PNG_BYTES),
        SkinImagePacket::png,
        ByteBufCodecs.BOOL,
        SkinImagePacket::slim,
        SkinImagePacket::new
    );

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
