// Stand-in for Minecraft's player-info update packet (the tab list entry of one player).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public record ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) implements Packet {

    /**
     * Only UPDATE_LISTED exists here, where Minecraft defines more actions.
     */
    public enum Action {
        UPDATE_LISTED
    }
}
