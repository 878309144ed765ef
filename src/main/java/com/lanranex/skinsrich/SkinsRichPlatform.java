package com.lanranex.skinsrich;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Loader-specific operations needed by the shared server logic. */
public interface SkinsRichPlatform {

    /**
     * May be null when no server is running.
     */
    MinecraftServer server();

    /** Whether the client behind the player can receive a packet of this type. */
    boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type);

    /** Sends a packet to the player's client. */
    void send(ServerPlayer player, CustomPacketPayload payload);
}
