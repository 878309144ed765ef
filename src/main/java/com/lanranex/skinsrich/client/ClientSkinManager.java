/*
 * Keeps each player's custom skin and cape textures on the client. Skins arrive either as a base64
 * texture value whose JSON holds a download URL, fetched off-thread, or as raw PNG bytes. Both
 * paths end in finalizeSkinLoading on the client thread, which registers a DynamicTexture under a
 * fixed per-player id and stores a completed PlayerSkin that the getters hand to rendering. Capes
 * follow the same download-then-execute path into CAPES and are layered onto a skin by withCape.
 * Every change puts a fresh token into PENDING or PENDING_CAPES, and async results are applied
 * only if their token still matches; removeSkin and clear drop tokens and release the textures.
 */
package com.lanranex.skinsrich.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.lanranex.skinsrich.SafeUrls;
import com.lanranex.skinsrich.SkinsRich;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientSkinManager {
    private static final Logger LOGGER = LogManager.getLogger("SkinsRich");

    /**
     * Holds only skins given as texture values; a skin sent as raw PNG removes its player's entry
     * here.
     */
    private static final Map<UUID, CustomSkinData> CUSTOM_SKINS = new HashMap<>();
    /**
     * Entries are put only as already-completed futures, always from the client thread in
     * finalizeSkinLoading.
     */
    private static final Map<UUID, CompletableFuture<PlayerSkin>> PROCESSED_SKINS = new HashMap<>();
    private static final Map<UUID, ClientAsset.Texture> CAPES = new ConcurrentHashMap<>();

    // Identity tokens per UUID: the latest change always wins, however its async work interleaves.
    private static final Map<UUID, Object> PENDING = new ConcurrentHashMap<>();
    // The same for capes, so a late cape download never undoes a newer cape or its removal.
    private static final Map<UUID, Object> PENDING_CAPES = new ConcurrentHashMap<>();

    /** Local sanity cap on downloaded skin data. */
    private static final int MAX_SKIN_BYTES = 1024 * 1024;

    /** Only Mojang's cape host is trusted; the URL is fetched by the client (SSRF guard). */
    public static boolean isAllowedCapeUrl(String url) {
        try {
            URI uri = URI.create(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "textures.minecraft.net".equalsIgnoreCase(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    public static void updateCape(UUID playerUUID, String capeUrl) {
        // Removing the token first makes a download still in flight fail its token check, so it
        // can't bring the removed cape back.
        if (capeUrl == null || capeUrl.isEmpty()) {
            PENDING_CAPES.remove(playerUUID);
            CAPES.remove(playerUUID);
            return;
        }
        // A rejected URL returns without touching CAPES or PENDING_CAPES.
        if (!isAllowedCapeUrl(capeUrl)) {
            LOGGER.warn("[SkinsRich] Cape URL rejected (not textures.minecraft.net): {}", capeUrl);
            return;
        }
        // Downloads off the client thread; registering the texture is handed back to the client
        // thread through execute, unless a newer change replaced this token.
        Object token = new Object();
        PENDING_CAPES.put(playerUUID, token);
        CompletableFuture.runAsync(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) URI.create(capeUrl).toURL().openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                byte[] data;
                try (InputStream is = conn.getInputStream()) {
                    data = is.readAllBytes();
                } finally {
                    conn.disconnect();
                }

                Minecraft.getInstance().execute(() -> {
                    // The token is compared by identity; any later updateCape, removal or clear
                    // has replaced or dropped it.
                    if (PENDING_CAPES.get(playerUUID) == token) registerCape(playerUUID, data);
                });

            } catch (Exception e) {
                LOGGER.warn("[SkinsRich] Failed to download cape for {}: {}", playerUUID, e.getMessage());
            }
        });
    }

    /**
     * Runs on the client thread. It uses one id per player, so a new cape replaces the texture
     * registered under that id; if decoding fails, the error is logged and CAPES is left
     * unchanged.
     */
    private static void registerCape(UUID playerUUID, byte[] data) {
        try {
            NativeImage image = NativeImage.read(new ByteArrayInputStream(data));

            Identifier capeId = Identifier.fromNamespaceAndPath(
                    SkinsRich.MODID, "capes/" + playerUUID.toString().toLowerCase());

            DynamicTexture texture = new DynamicTexture(
                    () -> "skinsrich_custom_cape_" + playerUUID,
                    image
            );
            Minecraft.getInstance().getTextureManager().register(capeId, texture);

            CAPES.put(playerUUID, new ClientAsset.ResourceTexture(capeId, capeId));
            LOGGER.info("[SkinsRich] Cape registered for {}", playerUUID);

        } catch (Exception e) {
            LOGGER.error("[SkinsRich] Error registering cape: {}", e.getMessage());
        }
    }

    // Keeps the base skin's body and model (wide/slim), only putting the player's cape on it.
    public static PlayerSkin withCape(UUID playerUUID, PlayerSkin base) {
        // A null base yields null, and a player with no cape gets the base back unchanged.
        if (base == null) return null;
        ClientAsset.Texture cape = CAPES.get(playerUUID);
        if (cape == null) return base;
        return new PlayerSkin(base.body(), cape, null, base.model(), base.secure());
    }

    public static void updateSkin(UUID playerUUID, String textureValue, String textureSignature) {
        // A null or empty texture value means the player went back to no custom skin.
        if (textureValue == null || textureValue.isEmpty()) {
            removeSkin(playerUUID);
            return;
        }
        addCustomSkin(playerUUID, textureValue, textureSignature);
    }

    public static void addCustomSkin(UUID playerUUID, String textureValue, String textureSignature) {
        CustomSkinData skinData = new CustomSkinData(textureValue, textureSignature);
        // The data is stored before the download starts, so getCustomSkin sees it at once while
        // the previous processed skin stays in use until finalizeSkinLoading replaces it.
        CUSTOM_SKINS.put(playerUUID, skinData);
        Object token = new Object();
        PENDING.put(playerUUID, token);
        startTextureDownload(playerUUID, skinData, token);
    }

    /**
     * Skin sent as raw PNG bytes: no signed texture and no Mojang download.
     * {@code slim} picks the arm model (alex).
     */
    public static void updateSkinImage(UUID playerUUID, byte[] png, boolean slim) {
        // The entry is removed so that getCustomSkin reports no texture value for a PNG-based
        // skin; the new token is set before loading, so older downloads still running are dropped.
        CUSTOM_SKINS.remove(playerUUID);
        Object token = new Object();
        PENDING.put(playerUUID, token);
        finalizeSkinLoading(playerUUID, png, slim, token);
    }

    public static void removeSkin(UUID playerUUID) {
        // Dropping the token makes any queued finalizeSkinLoading for this player return without
        // registering anything; the texture is released only if a processed skin existed.
        PENDING.remove(playerUUID);
        CUSTOM_SKINS.remove(playerUUID);
        if (PROCESSED_SKINS.remove(playerUUID) != null) {
            Minecraft.getInstance().getTextureManager().release(skinTextureId(playerUUID));
        }
    }

    /** One id per player, so that replacing the skin swaps the same texture instead of leaking one. */
    private static Identifier skinTextureId(UUID playerUUID) {
        return Identifier.fromNamespaceAndPath(SkinsRich.MODID, "skins/" + playerUUID.toString().toLowerCase());
    }

    private static void startTextureDownload(UUID playerUUID, CustomSkinData skinData, Object token) {
        // runAsync runs on the common ForkJoinPool, so the download never blocks the client
        // thread.
        CompletableFuture.runAsync(() -> {
            try {
                processTextureData(playerUUID, skinData, token);

            } catch (Exception e) {
                LOGGER.warn("[SkinsRich ClientSkinManager] Failed to process texture for {}: {}", playerUUID, e.getMessage());
            }
        });
    }

    private static void processTextureData(UUID playerUUID, CustomSkinData skinData, Object token) {
        try {
            String skinUrl = skinData.getSkinUrl();

            // getSkinUrl returns null when there is no SKIN entry or the value can't be parsed;
            // nothing is downloaded then.
            if (skinUrl == null) return;

            // Mojang's skin URLs may come as http; upgrade the scheme to fetch
            // textures.minecraft.net over https.
            if (skinUrl.startsWith("http://textures.minecraft.net/"))
                skinUrl = "https://" + skinUrl.substring("http://".length());

            // Only fetch skins from the public network; anything pointing at localhost/private
            // ranges is refused (SSRF guard).
            if (!SafeUrls.isPublicHttpUrl(skinUrl)) {
                LOGGER.warn("[SkinsRich] Skin URL rejected (not a public http/https URL): {}", skinUrl);
                return;
            }

            HttpURLConnection conn = (HttpURLConnection) URI.create(skinUrl).toURL().openConnection();
            // Redirects are not followed, so the only host contacted is the one SafeUrls just
            // checked.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            byte[] imageData;
            try (InputStream is = conn.getInputStream()) {
                // Read at most one byte past the cap, so oversized skins are detected
                // without buffering an unbounded amount of data.
                imageData = is.readNBytes(MAX_SKIN_BYTES + 1);
            } finally {
                conn.disconnect();
            }

            // Example: a body of exactly 1,048,576 bytes is accepted, while a 1,048,577-byte read
            // proves the body is larger and it is rejected.
            if (imageData.length > MAX_SKIN_BYTES) {
                LOGGER.warn("[SkinsRich] Skin for {} is too big, ignoring", playerUUID);
                return;
            }

            // Here the arm model comes from the texture value's metadata, not from the image
            // pixels.
            finalizeSkinLoading(playerUUID, imageData, skinData.isSlimModel(), token);

        } catch (Exception e) {
            LOGGER.warn("[SkinsRich] Error processing texture for {}: {}", playerUUID, e.getMessage());
        }
    }

    private static void finalizeSkinLoading(UUID playerUUID, byte[] imageData, boolean slim, Object token) {
        // All texture registration and map writes for skins happen inside this client-thread task.
        Minecraft.getInstance().execute(() -> {
            // A newer change happened while we were downloading/reading: drop this one.
            if (PENDING.get(playerUUID) != token) return;

            try {
                // If reading or processing the image throws, the catch below logs it and the
                // previously registered skin stays in place.
                NativeImage nativeImage = SkinImages.processLegacySkin(NativeImage.read(new ByteArrayInputStream(imageData)));

                TextureManager textureManager = Minecraft.getInstance().getTextureManager();
                Identifier skinId = skinTextureId(playerUUID);

                DynamicTexture dynamicTexture = new DynamicTexture(
                        () -> "skinsrich_custom_skin_" + playerUUID,
                        nativeImage
                );
                // Registering under the same id replaces whatever was bound before.
                textureManager.register(skinId, dynamicTexture);

                // Both id and texturePath return the same per-player id that was just registered.
                ClientAsset.Texture bodyAsset = new ClientAsset.Texture() {
                    @Override
                    public Identifier id() {
                        return skinId;
                    }

                    @Override
                    public Identifier texturePath() {
                        return skinId;
                    }
                };

                // Only the body texture and arm model are set here; capes are added separately
                // through withCape, and the skin is marked as not secure.
                PlayerSkin finalSkin = new PlayerSkin(
                        bodyAsset,
                        null,
                        null,
                        slim ? PlayerModelType.SLIM : PlayerModelType.WIDE,
                        false
                );

                // The future is stored already completed, so the isDone check in
                // getCustomPlayerSkinByUUID passes for every entry present.
                PROCESSED_SKINS.put(playerUUID, CompletableFuture.completedFuture(finalSkin));
                LOGGER.info("[SkinsRich] Skin register for {} ({}).", playerUUID, slim ? "slim" : "classic");

            } catch (Exception e) {
                LOGGER.error("[SkinsRich] Error loading skin for {}: {}", playerUUID, e.getMessage());

            }
        });
    }

    public static PlayerSkin getCustomPlayerSkin(GameProfile profile) {
        if (profile == null) {
            LOGGER.debug("[SkinsRich ClientSkinManager] Profile is NULL");
            return null;
        }

        UUID uuid = profile.id();
        if (uuid == null) {
            LOGGER.debug("[SkinsRich ClientSkinManager] UUID is NULL");
            return null;
        }

        return getCustomPlayerSkinByUUID(uuid);
    }

    public static PlayerSkin getCustomPlayerSkinByUUID(UUID playerUUID) {
        CompletableFuture<PlayerSkin> processingFuture = PROCESSED_SKINS.get(playerUUID);
        // Null until the first skin for this player has been loaded.
        if (processingFuture == null) {
            return null;
        }

        // isDone() - texture download has finished
        if (!processingFuture.isDone()) {
            LOGGER.debug("[SkinsRich ClientSkinManager] Texture still downloading for {}", playerUUID);
            return null;
        }

        try {
            // getNow returns the stored skin; the catch is reached only for a future that
            // completed exceptionally.
            return processingFuture.getNow(null);
        } catch (Exception e) {
            LOGGER.warn("[SkinsRich ClientSkinManager] Error retrieving processed skin for {}: {}", playerUUID, e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static CustomSkinData getCustomSkin(UUID playerUUID) {
        return CUSTOM_SKINS.get(playerUUID);
    }

    public static Map<UUID, CustomSkinData> getAll() {
        // Returns a copy, so callers can iterate it while skins keep changing.
        return new HashMap<>(CUSTOM_SKINS);
    }

    public static void clear() {
        // Tokens are cleared first, so client-thread tasks already queued drop their results
        // instead of registering into the cleared maps.
        PENDING.clear();
        PENDING_CAPES.clear();
        CUSTOM_SKINS.clear();
        // The registered textures are released as well, not only forgotten.
        TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        // Textures are released before the maps are cleared because skin ids are derived from the
        // map keys.
        PROCESSED_SKINS.keySet().forEach(uuid -> textureManager.release(skinTextureId(uuid)));
        CAPES.values().forEach(cape -> textureManager.release(cape.id()));
        PROCESSED_SKINS.clear();
        CAPES.clear();
    }

    public static class CustomSkinData {
        public final String textureValue;
        public final String textureSignature;

        public CustomSkinData(String textureValue, String textureSignature) {
            this.textureValue = textureValue;
            this.textureSignature = textureSignature;
        }

        /**
         * Expects base64 JSON such as {"textures":{"SKIN":{"url":"..."}}}. A missing textures
         * object, a missing url or bad base64 throws and yields null.
         */
        public String getSkinUrl() {
            try {
                String decodedJson = new String(Base64.getDecoder().decode(textureValue));
                JsonObject json = JsonParser.parseString(decodedJson).getAsJsonObject();

                JsonObject textures = json.getAsJsonObject("textures");
                if (!textures.has("SKIN")) return null;

                return textures.getAsJsonObject("SKIN").get("url").getAsString();

            } catch (Exception e) {
                LOGGER.warn("[SkinsRich] Failed to parse texture value: {}", e.getMessage());
                return null;
            }
        }

        /**
         * Returns true only when textures.SKIN.metadata.model is exactly "slim"; any missing piece
         * or parse error gives the classic model.
         */
        public boolean isSlimModel() {
            try {
                String decodedJson = new String(Base64.getDecoder().decode(textureValue));
                JsonObject json = JsonParser.parseString(decodedJson).getAsJsonObject();

                JsonObject textures = json.getAsJsonObject("textures");
                if (!textures.has("SKIN")) return false;

                JsonObject skinObj = textures.getAsJsonObject("SKIN");
                if (!skinObj.has("metadata")) return false;

                JsonObject metadata = skinObj.getAsJsonObject("metadata");
                return metadata.has("model") && "slim".equals(metadata.get("model").getAsString());

            } catch (Exception e) {
                return false;
            }
        }
    }
}
