// Stand-in for Minecraft's server side of a player's connection.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** Whether the client behind it runs the mod (the host's local client) or is vanilla. */
    public final boolean modded;

    public ServerGamePacketListenerImpl(ServerPlayer player, boolean modded) {
        this.player = player;
        this.modded = modded;
    }
}
