/*
 * Carries a player's texture value and its signature string from the server to clients, where
 * ClientSkinManager.updateSkin applies them by UUID.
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

public record SkinPacket(UUID playerUUID, String textureValue, String textureSignature) implements CustomPacketPayload {

    public static final Identifier ID = Identifier.parse("skinsrich:skin_data");

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * TYPE can be declared below type() because static fields are initialised before any instance
     * can call that method.
     */
    public static final CustomPacketPayload.Type<SkinPacket> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * The field order UUID, value, signature must match the record components, and both strings
     * are bound by the default UTF-8 length limit.
     */
    public static final StreamCodec<FriendlyByteBuf, SkinPacket> STREAM_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SkinPacket::playerUUID,
            ByteBufCodecs.STRING_UTF8, SkinPacket::textureValue,
            ByteBufCodecs.STRING_UTF8, SkinPacket::textureSignature,
            SkinPacket::new
        );
}
