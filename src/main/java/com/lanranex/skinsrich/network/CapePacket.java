/*
 * Carries a player's cape URL from the server to clients, where the receiver passes both fields to
 * ClientSkinManager.updateCape.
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

public record CapePacket(UUID playerUUID, String capeUrl) implements CustomPacketPayload {

    /**
     * Channel id that both sides must share for the payload to be matched to its type and codec.
     */
    public static final Identifier ID = Identifier.parse("skinsrich:cape_data");

    public static final CustomPacketPayload.Type<CapePacket> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * Writes the UUID, then the URL as UTF-8, and reads them back in that order into the
     * constructor, so reordering these entries changes the wire format.
     */
    public static final StreamCodec<FriendlyByteBuf, CapePacket> STREAM_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC,
        CapePacket::playerUUID,
        ByteBufCodecs.STRING_UTF8,
        CapePacket::capeUrl,
        CapePacket::new
    );

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
