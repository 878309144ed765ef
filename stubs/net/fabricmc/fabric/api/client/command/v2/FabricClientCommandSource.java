// Stand-in for Fabric API's client command source: feedback and errors show in the local chat.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {

    /**
     * Goes to standard output here, not the game's chat.
     */
    public void sendFeedback(Component message) {
        System.out.println("[client] " + ChatFormatting.stripFormatting(message.getString()));
    }

    public void sendError(Component message) {
        System.out.println("[client error] " + ChatFormatting.stripFormatting(message.getString()));
    }
}
