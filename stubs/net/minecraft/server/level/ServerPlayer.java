// Stand-in for Minecraft's ServerPlayer: a connected player; chat sent to it is printed.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection;
    private final GameProfile gameProfile;

    public ServerPlayer(GameProfile gameProfile, boolean modded) {
        this.gameProfile = gameProfile;
        // Made with the player here, where Minecraft assigns the connection after constructing the
        // player.
        this.connection = new ServerGamePacketListenerImpl(this, modded);
    }

    public UUID getUUID() {
        return gameProfile.id();
    }

    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public void sendSystemMessage(Component message) {
        // Prints the text without formatting codes, where Minecraft sends it to the player's
        // client.
        System.out.println("[to " + gameProfile.name() + "] " + ChatFormatting.stripFormatting(message.getString()));
    }
}
