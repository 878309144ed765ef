/*
 * Fabric entry point that connects the shared server logic to Fabric's networking, commands and
 * lifecycle events. It passes SkinsRichServer an anonymous SkinsRichPlatform that forwards packet
 * checks and sends to ServerPlayNetworking. It also forwards command registration, server start
 * and stop, and player joins to the same class. The platform's server() reads currentServer, so it
 * returns null before SERVER_STARTING and after SERVER_STOPPED.
 */
package com.lanranex.skinsrich;

import com.lanranex.skinsrich.network.NetworkHandler;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class SkinsRich implements ModInitializer {
	public static final String MODID = "skinsrich";

	/**
	 * Set only between the SERVER_STARTING and SERVER_STOPPED events; outside that window the
	 * platform reports no server.
	 */
	private static MinecraftServer currentServer;

	@Override
	public void onInitialize() {
		SkinsRichServer.init(new SkinsRichPlatform() {
			@Override public MinecraftServer server() { return currentServer; }

			@Override public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
				return ServerPlayNetworking.canSend(player, type);
			}

			@Override public void send(ServerPlayer player, CustomPacketPayload payload) {
				ServerPlayNetworking.send(player, payload);
			}
		});

		NetworkHandler.register();

		CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, selection) ->
				SkinsRichServer.registerCommands(dispatcher));

		// The server is captured at SERVER_STARTING rather than SERVER_STARTED, so server()
		// already returns it by the time onServerStarted runs.
		ServerLifecycleEvents.SERVER_STARTING.register(server -> currentServer = server);
		ServerLifecycleEvents.SERVER_STARTED.register(SkinsRichServer::onServerStarted);
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> SkinsRichServer.onServerStopping());
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> currentServer = null);

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
				SkinsRichServer.onPlayerJoin(handler.player));
	}
}
