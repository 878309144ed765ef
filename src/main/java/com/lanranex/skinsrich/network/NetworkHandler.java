/*
 * Declares the wire formats of three server-to-client payloads and one client-to-server upload,
 * then routes each received upload, with the player who sent it, to SkinsRichServer.handleUpload.
 */
package com.lanranex.skinsrich.network;

import com.lanranex.skinsrich.SkinsRichServer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public class NetworkHandler {
    public static void register() {
        // These clientbound registrations only describe encoding, and their handlers are attached
        // in SkinsRichClient.
        PayloadTypeRegistry.clientboundPlay().register(SkinPacket.TYPE, SkinPacket.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkinImagePacket.TYPE, SkinImagePacket.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CapePacket.TYPE, CapePacket.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SkinUploadPacket.TYPE, SkinUploadPacket.STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(SkinUploadPacket.TYPE,
                (packet, context) -> SkinsRichServer.handleUpload(context.player(), packet));
    }
}
