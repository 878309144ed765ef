/*
 * Tells ClientSkinManager to clear its state when the local player logs out of a server, after
 * writing a debug log line.
 */
package com.lanranex.skinsrich.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dist.CLIENT limits registration to the client side, where this logout event fires.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "skinsrich")
public class RenderEventHandler {

    private static final Logger LOGGER = LogManager.getLogger("SkinsRich");

    @SubscribeEvent
    public static void onPlayerLogOut(ClientPlayerNetworkEvent.LoggingOut event) {
        LOGGER.debug("[SkinsRich] Player logging out");
        ClientSkinManager.clear();
    }

}
