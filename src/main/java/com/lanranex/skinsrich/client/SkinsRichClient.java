package com.lanranex.skinsrich.client;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.lanranex.skinsrich.network.CapePacket;
import com.lanranex.skinsrich.network.SkinImagePacket;
import com.lanranex.skinsrich.network.SkinPacket;
import com.lanranex.skinsrich.network.SkinUploadPacket;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point for the SkinsRich client-side module.
 *
 * <p>This class handles:
 * <ul>
 *   <li>Network packet reception and forwarding to {@link ClientSkinManager}</li>
 *   <li>The {@code /skinfile} command to upload custom skins from local PNG files</li>
 *   <li>State reset on server disconnect via {@link ClientSkinManager#clear()}</li>
 * </ul>
 */
public class SkinsRichClient implements ClientModInitializer {

    /** Logger for client-side operations. */
    private static final Logger LOGGER = LogManager.getLogger("SkinsRich");

    /**
     * Packet receivers feed ClientSkinManager. The disconnect hook empties it so state from one
     * server never leaks into the next.
     */
    @Override
    public void onInitializeClient() {

        // Handle incoming skin data packets from the server
        ClientPlayNetworking.registerGlobalReceiver(SkinPacket.TYPE, (packet, context) -> {
            // Logged at info for every skin packet, so each player the server sends will add a
            // line.
            ClientSkinManager.updateSkin(packet.playerUUID(), packet.textureValue(), packet.textureSignature());
            LOGGER.info("[SkinsRich Network] Applied skin for UUID: {}", packet.playerUUID());
        });

        // Handle incoming raw skin image packets for a player
        ClientPlayNetworking.registerGlobalReceiver(SkinImagePacket.TYPE, (packet, context) -> {
            ClientSkinManager.updateSkinImage(packet.playerUUID(), packet.png(), packet.slim());
        });

        // Handle incoming cape packets for a player
        ClientPlayNetworking.registerGlobalReceiver(CapePacket.TYPE, (packet, context) -> {
            ClientSkinManager.updateCape(packet.playerUUID(), packet.capeUrl());
        });

        // Reset all client-side state when disconnecting from a server
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            LOGGER.debug("[SkinsRich] Player logging out");
            // Clearing here keeps skins and capes from a previous server from showing on the next
            // one.
            ClientSkinManager.clear();
        });

        // Register the /skinfile command for uploading custom skin PNGs
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) ->
            dispatcher.register(ClientCommands.literal("skinfile")
                .then(ClientCommands.argument("file", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ClientSkinFiles.listSkins(), builder))
                .executes(ctx -> {
                    // Servers without the upload payload registered cannot accept it, so stop here
                    // with an error instead of sending. Returning 0 marks the command as failed.
                    if (!ClientPlayNetworking.canSend(SkinUploadPacket.TYPE)) {
                        ctx.getSource().sendError(Component.literal("§cThis server doesn't have SkinsRich (or is an older version)."));
                        return 0;
                    }
                    // The argument is greedy, so everything after the command, spaces included, is
                    // taken as the file name.
                    ClientSkinFiles.Prepared prepared = ClientSkinFiles.prepare(StringArgumentType.getString(ctx, "file"));
                    // A non-null error means no usable packet was built, so nothing is sent.
                    if (prepared.error() != null) {
                        ctx.getSource().sendError(prepared.error());
                        return 0;
                    }
                    // Send the PNG to the server
                    ClientPlayNetworking.send(prepared.packet());
                    // Returning 1 only means the packet was sent, not that the server accepted the
                    // skin.
                    ctx.getSource().sendFeedback(Component.literal("§6[SkinsRich] §fUploading skin..."));
                    return 1;
                })
            ))
        );
    }
}
