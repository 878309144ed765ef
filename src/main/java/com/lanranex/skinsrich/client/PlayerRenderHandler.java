/*
 * Looks up the custom skin for a client player so rendering can use it. It takes the player's
 * GameProfile and asks ClientSkinManager by the profile's UUID. It returns null when the profile
 * is missing, no finished skin exists, or anything throws, and it logs a debug line when a skin is
 * found.
 */
package com.lanranex.skinsrich.client;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlayerRenderHandler {
    private static final Logger LOGGER = LogManager.getLogger("SkinsRich");

    public static PlayerSkin getCustomSkinForPlayer(AbstractClientPlayer player) {
        try {
            GameProfile profile = player.getGameProfile();

            if (profile == null) return null;

            PlayerSkin customSkin = ClientSkinManager.getCustomPlayerSkin(profile);

            if (customSkin != null) {
                LOGGER.debug("[SkinsRich] Custom skin found for: {}", player.getName().getString());
            }

            return customSkin;

        } catch (Exception e) {
            LOGGER.error("[SkinsRich] Error getting custom skin", e);
            return null;
        }
    }
}
