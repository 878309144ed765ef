package com.lanranex.skinsrich.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.lang.reflect.Field;

import net.minecraft.client.player.AbstractClientPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper per applicar skins custom als jugadors mitjançant reflexió
 */
public class SkinApplicationHelper {
    private static final Logger LOGGER = LogManager.getLogger("SkinsRich");

    /**
     * Aplica una skin custom al GameProfile del jugador
     * @param player El AbstractClientPlayer
     * @param textures El valor base64 de les textures
     * @param signature La signatura de les textures
     */
    public static void applyCustomSkinToPlayer(AbstractClientPlayer player, String textures, String signature) {
        // Any failure below, including a null profile map, is logged and swallowed, so the caller
        // never learns whether the skin was applied.
        try {
            LOGGER.debug("[SkinsRich SkinApplicationHelper] Attempting to apply custom skin to {} via reflection", player.getName().getString());

            // Crear la propietat amb les skins
            Property property = new Property("textures", textures, signature);

            // Obtenir el GameProfile del jugador
            GameProfile gameProfile = player.getGameProfile();

            // Intentar accedir al camp 'properties' amb reflexió
            Field propertiesField;
            try {
                // getDeclaredField looks only at the profile's own class, not its superclasses; if
                // the field is absent the method returns without changing anything.
                propertiesField = gameProfile.getClass().getDeclaredField("properties");
            } catch (NoSuchFieldException e) {
                LOGGER.warn("[SkinsRich SkinApplicationHelper] Could not find 'properties' field");
                return;
            }

            // Needed to read a field that is not public.
            propertiesField.setAccessible(true);

            // The map is changed in place, so the player's existing profile sees the new skin
            // without the field being reassigned.
            PropertyMap properties = (PropertyMap) propertiesField.get(gameProfile);

            // Log del nombre de propietats originals
            LOGGER.debug("[SkinsRich SkinApplicationHelper] Current properties in GameProfile: {}", properties.size());

            // Esborrar textures anteriors
            if (properties.containsKey("textures")) {
                // removeAll drops every "textures" entry, so exactly one remains after the put.
                properties.removeAll("textures");
                LOGGER.debug("[SkinsRich SkinApplicationHelper] Removed old textures property");
            }

            // Afegir les noves textures
            properties.put("textures", property);
            LOGGER.debug("[SkinsRich SkinApplicationHelper] Added new textures property");

            LOGGER.info("[SkinsRich SkinApplicationHelper] Successfully applied custom skin via reflection");
        } catch (Exception e) {
            LOGGER.error("[SkinsRich SkinApplicationHelper] Failed to apply custom skin via reflection", e);
        }
    }
}
