/*
 * Keeps each player's chosen skin and cape in concurrent maps keyed by player UUID, fills them
 * from chat commands, uploaded PNG files and web lookups, and saves them to a JSON file in the
 * world folder. init must install a loader platform before anything else, because every packet
 * send and every server lookup goes through it. Commands check input and cooldown, run blocking
 * HTTP work on a background task, then hand the result to the server thread through applyTextures
 * or server.execute, which updates the maps, saves and broadcasts. Joining players receive
 * everyone else's stored payloads, and their own payloads go to all online players. When a player
 * has both, the file skin is used over the texture property.
 */
package com.lanranex.skinsrich;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.lanranex.skinsrich.network.CapePacket;
import com.lanranex.skinsrich.network.SkinImagePacket;
import com.lanranex.skinsrich.network.SkinPacket;
import com.lanranex.skinsrich.network.SkinUploadPacket;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared SkinsRich server logic: catalogs, file storage, commands and
 * broadcasting. Loader-specific bootstrapping does not belong to this class
 * and lives on the platform modules.
 */
public final class SkinsRichServer {
    private static final Logger LOGGER = LogManager.getLogger("skinsrich");

    /**
     * Signed texture properties per player: real signatures from profile or MineSkin lookups, or
     * an empty signature for values built locally by buildTexturesValue.
     */
    private static final Map<UUID, SignedTextures> PLAYER_SKINS = new ConcurrentHashMap<>();
    /**
     * Uploaded PNG bytes plus the slim flag; the bytes live in memory and in a PNG under the world
     * folder, while the data file records only the flag.
     */
    private static final Map<UUID, FileSkin> FILE_SKINS = new ConcurrentHashMap<>();
    /**
     * Cape texture URLs; applyCapeAsync stores only URLs under textures.minecraft.net, and
     * loadData drops any other entry.
     */
    private static final Map<UUID, String> PLAYER_CAPES = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of each player's last accepted skin request, read by checkCooldown;
     * never saved and cleared on every server start.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();

    /**
     * A player may start one skin change per 5000 ms; a second request 3 seconds after an accepted
     * one is refused.
     */
    private static final long COOLDOWN_MS = 5000L;
    /**
     * Size cap for images fetched by /skin url, 1 MiB; the reader asks for one byte more so a body
     * over the cap can be told apart from one exactly at it.
     */
    private static final int MAX_URL_SKIN_BYTES = 1_048_576;
    private static final String USER_AGENT = "SkinsRich/0.4 (Minecraft mod)";

    /**
     * The first "id" and "name" string values of the profile response are taken with regexes
     * instead of a JSON parser; the match stops at the first double quote.
     */
    private static final Pattern JSON_UUID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern JSON_NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Matches exactly 8 or 32 hex digits, checked after parseMineSkinId has removed dashes, so the
     * dashed 36-character form of a 32-digit id also passes.
     */
    private static final Pattern MINESKIN_ID = Pattern.compile("[0-9a-fA-F]{8}|[0-9a-fA-F]{32}");

    /**
     * Redirects are never followed, so a 3xx answer reaches the caller unchanged;
     * applyUrlSkinAsync reports it instead of fetching from a second location.
     */
    private static final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /**
     * Set by init; nearly every method dereferences it, so init must run first.
     */
    private static SkinsRichPlatform platform;

    private SkinsRichServer() {
    }

    public static void init(SkinsRichPlatform loaderPlatform) {
        platform = loaderPlatform;
    }

    /**
     * The maps are static and outlive a single world, so they are emptied before the new world's
     * data file is read.
     */
    public static void onServerStarted(MinecraftServer server) {
        PLAYER_SKINS.clear();
        FILE_SKINS.clear();
        PLAYER_CAPES.clear();
        LAST_REQUEST.clear();
        loadData(server);
    }

    public static void onServerStopping() {
        // Writes the maps to disk while the server and its world path are still available.
        saveData();
    }

    private static Path dataFile(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("skinsrich_data.json");
    }

    /**
     * One PNG per player, e.g. <world>/skinsrich/skins/<uuid>.png; handleUpload creates the parent
     * directories before writing.
     */
    private static Path fileSkinPath(MinecraftServer server, UUID playerUUID) {
        return server.getWorldPath(LevelResource.ROOT).resolve("skinsrich").resolve("skins").resolve(playerUUID + ".png");
    }

    /**
     * Serializes the three maps into one object with keys skins, file_skins and capes; file skins
     * store only the slim flag, since their bytes are in the separate PNG files. Synchronized so
     * two saves never write the same temp file at once.
     */
    public static synchronized void saveData() {
        MinecraftServer server = platform.server();
        // Without a running server there is no world path, so nothing is written.
        if (server == null) return;
        try {
            JsonObject skins = new JsonObject();
            PLAYER_SKINS.forEach((id, t) -> {
                JsonObject o = new JsonObject();
                o.addProperty("value", t.value());
                o.addProperty("signature", t.signature());
                skins.add(id.toString(), o);
            });

            JsonObject fileSkins = new JsonObject();
            FILE_SKINS.forEach((id, f) -> {
                JsonObject o = new JsonObject();
                o.addProperty("slim", f.slim());
                fileSkins.add(id.toString(), o);
            });

            JsonObject capes = new JsonObject();
            PLAYER_CAPES.forEach((id, url) -> capes.addProperty(id.toString(), url));

            JsonObject root = new JsonObject();
            root.add("skins", skins);
            root.add("file_skins", fileSkins);
            root.add("capes", capes);

            Path file = dataFile(server);
            // Writes skinsrich_data.json.tmp first and then moves it over the real file, so the
            // old file stays in place until the new content has been written completely.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, root.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LOGGER.error("[SkinsRich] Could not save skinsrich_data.json", e);
        }
    }

    /**
     * A file that cannot be read or parsed is logged and ignored as a whole, while each entry
     * below is parsed in its own try so one bad entry is skipped without losing the rest.
     */
    private static synchronized void loadData(MinecraftServer server) {
        Path file = dataFile(server);
        if (!Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();

            if (root.has("skins")) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("skins").entrySet()) {
                    try {
                        JsonObject o = e.getValue().getAsJsonObject();
                        PLAYER_SKINS.put(UUID.fromString(e.getKey()), new SignedTextures(o.get("value").getAsString(), o.get("signature").getAsString()));
                    } catch (Exception bad) {
                        LOGGER.warn("[SkinsRich] Skipping invalid skin entry {}", e.getKey());
                    }
                }
            }
            if (root.has("file_skins")) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("file_skins").entrySet()) {
                    try {
                        UUID id = UUID.fromString(e.getKey());
                        // A file-skin entry is kept only if its PNG still exists, SkinPng.validate
                        // returns null (no problem) and it is within the upload size limit; a
                        // missing file throws and goes to the skip branch, while a failed check
                        // drops the entry without a warning.
                        byte[] png = Files.readAllBytes(fileSkinPath(server, id));
                        if (SkinPng.validate(png) == null && png.length <= SkinUploadPacket.MAX_PNG_BYTES) {
                            FILE_SKINS.put(id, new FileSkin(png, e.getValue().getAsJsonObject().get("slim").getAsBoolean()));
                        }
                    } catch (Exception bad) {
                        LOGGER.warn("[SkinsRich] Skipping invalid file skin entry {}", e.getKey());
                    }
                }
            }
            if (root.has("capes")) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("capes").entrySet()) {
                    try {
                        String url = e.getValue().getAsString();
                        // Same host prefix as applyCapeAsync; entries with any other URL are
                        // dropped without a warning.
                        if (url.startsWith("https://textures.minecraft.net/")) {
                            PLAYER_CAPES.put(UUID.fromString(e.getKey()), url);
                        }
                    } catch (Exception bad) {
                        LOGGER.warn("[SkinsRich] Skipping invalid cape entry {}", e.getKey());
                    }
                }
            }
            // The counts reflect only entries that passed the checks above.
            LOGGER.info("[SkinsRich] Loaded {} skins, {} file skins and {} capes", PLAYER_SKINS.size(), FILE_SKINS.size(), PLAYER_CAPES.size());
        } catch (Exception e) {
            LOGGER.error("[SkinsRich] Could not read skinsrich_data.json", e);
        }
    }

    /**
     * Sends only when the platform reports the player can receive this payload type; exceptions
     * are logged at debug level so one failing player does not stop a broadcast loop.
     */
    private static void safeSend(ServerPlayer player, CustomPacketPayload payload) {
        try {
            if (platform.canSend(player, payload.type())) {
                platform.send(player, payload);
            }
        } catch (Exception e) {
            // Players without the mod cannot receive the payload; skip them.
            LOGGER.debug("[SkinsRich Network] Skipping {} (no mod): {}", player.getName().getString(), e.getMessage());
        }
    }

    /**
     * Goes to every online player, the owner of the skin or cape included.
     */
    private static void safeSendAll(CustomPacketPayload payload) {
        MinecraftServer server = platform.server();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            safeSend(player, payload);
        }
    }

    /** The payload that should currently apply to a player, file-based or texture-based. */
    private static CustomPacketPayload skinPayload(UUID owner) {
        // Returns null when the player has neither, which callers treat as having no custom skin.
        FileSkin file = FILE_SKINS.get(owner);
        if (file != null) return new SkinImagePacket(owner, file.png(), file.slim());
        SignedTextures tex = PLAYER_SKINS.get(owner);
        return tex == null ? null : new SkinPacket(owner, tex.value(), tex.signature());
    }

    private static void broadcastSkin(ServerPlayer owner) {
        CustomPacketPayload payload = skinPayload(owner.getUUID());
        // With no payload an empty SkinPacket is sent, which is how a cleared skin is announced;
        // afterwards the owner's player-info entry is re-sent to every client with UPDATE_LISTED.
        safeSendAll(payload != null ? payload : new SkinPacket(owner.getUUID(), "", ""));

        MinecraftServer server = platform.server();
        if (server != null) {
            server.getPlayerList().broadcastAll(
                    new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED, owner));
        }
    }

    /**
     * Brings the joiner up to date: texture skins of others who have no file skin (the file skin
     * is what skinPayload returns for them), then file skins, then capes. The joiner's own entries
     * are skipped here because they are broadcast to everyone below, the joiner included.
     */
    public static void onPlayerJoin(ServerPlayer player) {
        for (UUID other : PLAYER_SKINS.keySet()) {
            if (!other.equals(player.getUUID()) && !FILE_SKINS.containsKey(other)) {
                safeSend(player, skinPayload(other));
            }
        }
        for (UUID other : FILE_SKINS.keySet()) {
            if (!other.equals(player.getUUID())) {
                safeSend(player, skinPayload(other));
            }
        }
        for (Map.Entry<UUID, String> e : PLAYER_CAPES.entrySet()) {
            if (!e.getKey().equals(player.getUUID())) {
                safeSend(player, new CapePacket(e.getKey(), e.getValue()));
            }
        }

        // Own skin and cape go to all online players so those already connected learn about the
        // newcomer.
        CustomPacketPayload own = skinPayload(player.getUUID());
        if (own != null) {
            safeSendAll(own);
        }
        String ownCape = PLAYER_CAPES.get(player.getUUID());
        if (ownCape != null) {
            safeSendAll(new CapePacket(player.getUUID(), ownCape));
        }
    }

    /**
     * The file is written before the maps change, so if the write fails the previous skin stays
     * active and nothing is saved or broadcast.
     */
    public static void handleUpload(ServerPlayer player, SkinUploadPacket packet) {
        if (!checkCooldown(player)) return;

        String problem = SkinPng.validate(packet.png());
        if (problem != null) {
            send(player, "§cSkin rejected: " + problem + ".");
            return;
        }

        // The model is taken from the image itself, since an upload carries no model choice.
        boolean slim = SkinPng.detectSlim(packet.png());
        MinecraftServer server = platform.server();
        try {
            Path path = fileSkinPath(server, player.getUUID());
            Files.createDirectories(path.getParent());
            Files.write(path, packet.png());
        } catch (IOException e) {
            LOGGER.error("[SkinsRich] Could not store uploaded skin", e);
            send(player, "§cCould not store uploaded skin. (server)");
            return;
        }

        // A file skin replaces any texture skin, keeping a single source per player in the saved
        // data.
        PLAYER_SKINS.remove(player.getUUID());
        FILE_SKINS.put(player.getUUID(), new FileSkin(packet.png(), slim));
        saveData();
        broadcastSkin(player);
        send(player, "§aSkin uploaded from file (" + modelName(slim) + ")");
    }

    /**
     * Each async command returns 1 at once; its real outcome reaches the player later as a chat
     * message from the background task.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // --- Skins
        dispatcher.register(Commands.literal("skin")
                .then(Commands.literal("set")
                        .then(Commands.argument("username", StringArgumentType.string())
                                .executes(ctx -> {
                                    // string() takes one word or a quoted string, whereas the url
                                    // and mineskin arguments are greedy and take the rest of the
                                    // line.
                                    applySkinAsync(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "username"));
                                    return 1;
                                })))
                .then(Commands.literal("url")
                        .then(Commands.argument("url", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    applyUrlSkinAsync(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "url"));
                                    return 1;
                                })))
                .then(Commands.literal("mineskin")
                        .then(Commands.argument("id", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    applyMineSkinAsync(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "id"));
                                    return 1;
                                })))
                .then(Commands.literal("model")
                        .then(Commands.literal("classic")
                                .executes(ctx -> setModel(ctx.getSource().getPlayerOrException(), false)))
                        .then(Commands.literal("slim")
                                .executes(ctx -> setModel(ctx.getSource().getPlayerOrException(), true))))
                .then(Commands.literal("clear")
                        .executes(ctx -> {
                            // clearSkin broadcasts the empty skin itself, so only the confirmation
                            // is sent here.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            clearSkin(player);
                            send(player, "§aCustom skin removed.");
                            return 1;
                        }))
                .then(Commands.literal("refresh")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // Refresh re-sends the current payload only if one exists; it bypasses
                            // the cooldown and changes nothing stored.
                            if (skinPayload(player.getUUID()) != null) {
                                broadcastSkin(player);
                                send(player, "§aSkin reloaded!");
                            } else {
                                send(player, "§cThere's no skin applied, use: /skinsrich for see all commands.");
                            }
                            return 1;
                        })));

        // --- Capes
        dispatcher.register(Commands.literal("cape")
                .then(Commands.literal("set")
                        .then(Commands.argument("username", StringArgumentType.string())
                                .executes(ctx -> {
                                    applyCapeAsync(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "username"));
                                    return 1;
                                })))
                .then(Commands.literal("clear")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // Clearing a cape broadcasts an empty URL to all players; there is no
                            // file to delete, unlike skins.
                            PLAYER_CAPES.remove(player.getUUID());
                            saveData();
                            safeSendAll(new CapePacket(player.getUUID(), ""));
                            send(player, "§aCustom cape removed.");
                            return 1;
                        }))
                .then(Commands.literal("refresh")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // Refresh resends the stored URL without fetching the profile again.
                            String url = PLAYER_CAPES.get(player.getUUID());
                            if (url != null) {
                                safeSendAll(new CapePacket(player.getUUID(), url));
                                send(player, "§aCape reloaded!");
                            } else {
                                send(player, "§cThere's no cape applied. Use: /cape set <username>");
                            }
                            return 1;
                        })));

        dispatcher.register(Commands.literal("skinsrich")
                .executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "§6SkinsRich §f- Mod created by §bJordan Vale / Kit Marsh§f.\n" +
                                    "§7From the community, to the community.\n" +
                                    " - §e/skin set <username>§7 \n" +
                                    " - §e/skin url <url>§7 \n" +
                                    " - §e/skin mineskin <id or url>§7 \n" +
                                    " - §e/skinfile < file>§7 \n" +
                                    " - §e/skin model classic/slim§7 \n" +
                                    " - §e/skin clear§7 \n" +
                                    " - §e/cape set <username>§7 \n" +
                                    " - §e/cape clear"
                    ), false);
                    return 1;
                }));
    }

    /**
     * The timestamp is stored only when the request passes, so refused attempts do not extend the
     * wait. Example: accepted at t=10000, retry at t=13000 gives 3000 < 5000 and is refused; at
     * t=15000 the gap equals 5000 and is accepted.
     */
    private static boolean checkCooldown(ServerPlayer player) {
        long now = System.currentTimeMillis();
        Long last = LAST_REQUEST.get(player.getUUID());
        if (last != null && now - last < COOLDOWN_MS) {
            send(player, "§cWait a few seconds before modifying your skin again.");
            return false;
        }
        LAST_REQUEST.put(player.getUUID(), now);
        return true;
    }

    /**
     * Drops both skin sources; the PNG is deleted only when a file skin existed. broadcastSkin
     * then finds no payload and sends the empty SkinPacket.
     */
    private static void clearSkin(ServerPlayer player) {
        PLAYER_SKINS.remove(player.getUUID());
        if (FILE_SKINS.remove(player.getUUID()) != null) {
            try {
                Files.deleteIfExists(fileSkinPath(platform.server(), player.getUUID()));
            } catch (IOException e) {
                LOGGER.warn("[SkinsRich] Could not delete stored skin file", e);
            }
        }
        saveData();
        broadcastSkin(player);
    }

    /**
     * Called from background tasks; removing the file skin, storing the textures, saving and
     * broadcasting are all posted to the server thread with server.execute so they happen there in
     * one step.
     */
    private static void applyTextures(ServerPlayer player, SignedTextures tex, String message) {
        MinecraftServer server = platform.server();

        server.execute(() -> {
            // New URL-based skins replace any imported file.
            if (FILE_SKINS.remove(player.getUUID()) != null) {
                try {
                    Files.deleteIfExists(fileSkinPath(server, player.getUUID()));
                } catch (IOException e) {
                    LOGGER.warn("[SkinsRich] Could not delete stored skin file", e);
                }
            }
            // Replaces any earlier texture skin of this player.
            PLAYER_SKINS.put(player.getUUID(), tex);
            saveData();
            broadcastSkin(player);
            send(player, message);
        });
    }

    /**
     * Two HTTP calls in order: username to profile id, then profile id to signed textures
     * property. The cooldown is spent even if the lookup later fails.
     */
    public static void applySkinAsync(ServerPlayer player, String username) {
        // cooldown check FIRST, the async work only runs if it passes
        if (!checkCooldown(player)) return;
        send(player, "Searching skin from: §e" + username);

        // runAsync uses the common fork-join pool, so the blocking HTTP calls do not run on the
        // server thread; the chat replies are sent from that pool thread.
        CompletableFuture.runAsync(() -> {
            try {
                Optional<MojangProfile> mp = fetchMojangProfile(username);
                if (mp.isEmpty()) {
                    send(player, "§cUser not found: §e" + username);
                    return;
                }

                Optional<SignedTextures> tex = fetchSignedTextures(mp.get().uuid());
                if (tex.isEmpty()) {
                    send(player, "§cUser doesn't have a public skin or texture couldn't be obtained.");
                    return;
                }

                applyTextures(player, tex.get(), "§aSkin applied (§e" + mp.get().name() + "§a)");
            } catch (Exception e) {
                LOGGER.error("[SkinsRich /skin set] Exception occurred", e);
                send(player, "§cError while obtaining skin: " + e.getMessage());
            }
        });
    }

    /**
     * The URL is trimmed before every check, so stray spaces around a pasted link are tolerated.
     */
    public static void applyUrlSkinAsync(ServerPlayer player, String rawUrl) {
        String url = rawUrl.trim();

        if (!checkCooldown(player)) return;
        send(player, "Downloading skin from: §e" + url);

        CompletableFuture.runAsync(() -> {
            try {
                // Checked before any request is made; a rejected URL still uses up the cooldown,
                // which was recorded before the task started.
                if (!SafeUrls.isPublicHttpUrl(url)) {
                    send(player, "§cURL not valid: needs to be http(s) and from a public server (Maybe your file/url is private?)");
                    return;
                }

                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(10))
                        .header("User-Agent", USER_AGENT)
                        .GET().build();
                // The body is kept as a stream so that at most the capped number of bytes is ever
                // read.
                HttpResponse<InputStream> res = http.send(req, HttpResponse.BodyHandlers.ofInputStream());

                byte[] png;
                try (InputStream body = res.body()) {
                    // Because the client never follows redirects, a 3xx is reported as such;
                    // try-with-resources closes the stream on every branch.
                    if (res.statusCode() / 100 == 3) {
                        send(player, "§cThat URL redirects to another. Use a direct link to image (.png).");
                        return;
                    }
                    if (res.statusCode() != 200) {
                        send(player, "§cCouldn't download image (HTTP " + res.statusCode() + ").");
                        return;
                    }
                    // Reads at most 1048577 bytes; getting that many means the body is over the
                    // limit.
                    png = body.readNBytes(MAX_URL_SKIN_BYTES + 1);
                }

                // Size is checked before SkinPng.validate, so an oversized body never reaches
                // validation.
                String problem = png.length > MAX_URL_SKIN_BYTES ? " image is too big" : SkinPng.validate(png);
                if (problem != null) {
                    send(player, "§cSkin rejected: " + problem + ".");
                    return;
                }

                boolean slim = SkinPng.detectSlim(png);
                // The downloaded bytes are only checked and used for slim detection; the stored
                // unsigned textures value points at the original URL.
                String value = buildTexturesValue(player, url, slim);

                applyTextures(player, new SignedTextures(value, ""),
                        "§aSkin applied from URL (" + modelName(slim) + ")");
            } catch (Exception e) {
                LOGGER.error("[SkinsRich /skin url] Exception occurred", e);
                send(player, "§cError while downloading skin: " + e.getMessage());
            }
        });
    }

    /**
     * The id is parsed before the cooldown, so a malformed argument gets an error without starting
     * the wait.
     */
    public static void applyMineSkinAsync(ServerPlayer player, String rawId) {
        String id = parseMineSkinId(rawId);
        if (id == null) {
            send(player, "§cMineSkin id invalid. Use a correct id or its url, for example: " +
                    "§e/skin mineskin https://mineskin.org/skins/a3e474be4d134acb895fac5b3a1fd064");
            return;
        }

        if (!checkCooldown(player)) return;
        send(player, "Searching skin from MineSkin: §e" + id);

        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create("https://api.mineskin.org/v2/skins/" + id))
                        .timeout(Duration.ofSeconds(10))
                        .header("User-Agent", USER_AGENT)
                        .GET().build();
                HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
                if (res.statusCode() == 404) {
                    send(player, "§cSkin doesn't exist in MineSkin: §e" + id);
                    return;
                }
                if (res.statusCode() != 200) {
                    send(player, "§cMineSkin didn't respond as expected (HTTP " + res.statusCode() + ").");
                    return;
                }

                // Expects skin.texture.data.value and signature; a missing field throws and is
                // reported to the player as an error. The variant only affects the confirmation
                // text, since MineSkin's signed value is stored unchanged.
                JsonObject skin = JsonParser.parseString(res.body()).getAsJsonObject().getAsJsonObject("skin");
                JsonObject data = skin.getAsJsonObject("texture").getAsJsonObject("data");
                SignedTextures tex = new SignedTextures(data.get("value").getAsString(), data.get("signature").getAsString());
                boolean slim = skin.has("variant") && "slim".equals(skin.get("variant").getAsString());

                applyTextures(player, tex, "§aSkin from MineSkin applied (" + modelName(slim) + ").");
            } catch (Exception e) {
                LOGGER.error("[SkinsRich /skin mineskin] Exception occurred", e);
                send(player, "§cError while obtaining skin from MineSkin: " + e.getMessage());
            }
        });
    }

    static String parseMineSkinId(String raw) {
        String s = raw.trim();
        int query = s.indexOf('?');
        if (query >= 0) s = s.substring(0, query);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        s = s.replace("-", "");
        return MINESKIN_ID.matcher(s).matches() ? s.toLowerCase() : null;
    }

    /**
     * For a file skin only the flag changes. For a texture skin the SKIN url is pulled from the
     * stored value and a new unsigned value is built with the chosen model, so a signed lookup
     * result is replaced by an unsigned one. Returns 0 when the player has no skin.
     */
    private static int setModel(ServerPlayer player, boolean slim) {
        FileSkin file = FILE_SKINS.get(player.getUUID());
        if (file != null) {
            FILE_SKINS.put(player.getUUID(), new FileSkin(file.png(), slim));
        } else {
            SignedTextures tex = PLAYER_SKINS.get(player.getUUID());
            String skinUrl = tex == null ? null : extractTextureUrl(tex.value(), "SKIN");
            if (skinUrl == null) {
                send(player, "§cThere's no skin applied, use: /skinsrich for see all commands");
                return 0;
            }
            PLAYER_SKINS.put(player.getUUID(), new SignedTextures(buildTexturesValue(player, skinUrl, slim), ""));
        }
        saveData();
        broadcastSkin(player);
        send(player, "§aModel changed to §e" + modelName(slim) + "§a.");
        return 1;
    }

    private static String modelName(boolean slim) {
        return slim ? "slim" : "classic";
    }

    /**
     * Builds the base64 textures JSON with timestamp, profileId (the UUID without dashes),
     * profileName and textures.SKIN.url; metadata.model is added only for slim, so classic is
     * expressed by leaving metadata out.
     */
    private static String buildTexturesValue(ServerPlayer player, String skinUrl, boolean slim) {
        JsonObject skin = new JsonObject();
        skin.addProperty("url", skinUrl);
        if (slim) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("model", "slim");
            skin.add("metadata", metadata);
        }

        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);

        JsonObject root = new JsonObject();
        root.addProperty("timestamp", System.currentTimeMillis());
        root.addProperty("profileId", player.getUUID().toString().replace("-", ""));
        root.addProperty("profileName", player.getGameProfile().name());
        root.add("textures", textures);

        return Base64.getEncoder().encodeToString(root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Looks up the named profile, reads the CAPE url from its signed textures and keeps only that
     * url; the signature is not stored for capes.
     */
    public static void applyCapeAsync(ServerPlayer player, String username) {
        // cape has no cooldown
        send(player, "Searching cape from: §e" + username);

        CompletableFuture.runAsync(() -> {
            try {
                Optional<MojangProfile> mp = fetchMojangProfile(username);
                if (mp.isEmpty()) {
                    send(player, "§cCouldn't find user: §e" + username);
                    return;
                }

                Optional<SignedTextures> tex = fetchSignedTextures(mp.get().uuid());
                // url is null when the profile has no textures property or no CAPE entry in it.
                String url = tex.isEmpty() ? null : extractTextureUrl(tex.get().value(), "CAPE");
                // Only capes hosted on textures.minecraft.net are accepted.
                if (url == null || !url.startsWith("https://textures.minecraft.net/")) {
                    send(player, "§cThat user doesn't have cape equipped.");
                    return;
                }

                String ownerName = mp.get().name();
                MinecraftServer server = platform.server();
                // Storing, saving and broadcasting run on the server thread, as for skins.
                server.execute(() -> {
                    PLAYER_CAPES.put(player.getUUID(), url);
                    saveData();
                    safeSendAll(new CapePacket(player.getUUID(), url));
                    send(player, "§aCape applied (§e" + ownerName + "§a)");
                });
            } catch (Exception e) {
                LOGGER.error("[SkinsRich /cape set] Exception occurred", e);
                send(player, "§cError while obtaining cape: " + e.getMessage());
            }
        });
    }

    /** Pulls the {@code url} of a texture entry out of a base64 textures property. */
    private static String extractTextureUrl(String texturesValue, String kind) {
        // Decodes the base64 value, parses it and reads textures.<kind>.url; any decoding or
        // parsing failure, or an entry without a url, gives null.
        try {
            JsonObject json = JsonParser.parseString(
                    new String(Base64.getDecoder().decode(texturesValue), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject textures = json.getAsJsonObject("textures");
            if (textures == null || !textures.has(kind)) return null;
            String url = textures.getAsJsonObject(kind).get("url").getAsString();
            // http URLs on textures.minecraft.net are rewritten to https, so they pass the https
            // prefix checks used for capes.
            if (url.startsWith("http://textures.minecraft.net/")) {
                url = "https://" + url.substring("http://".length());
            }
            return url;
        } catch (Exception e) {
            LOGGER.debug("[SkinsRich] Could not parse textures value", e);
            return null;
        }
    }

    /**
     * unsigned=false asks for the textures property together with its signature; a non-200 answer
     * or a profile without a textures property gives an empty result.
     */
    private static Optional<SignedTextures> fetchSignedTextures(String uuid) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(String.format(
                        "https://sessionserver.mojang.com/session/minecraft/profile/%s?unsigned=false", uuid)))
                .timeout(Duration.ofSeconds(5))
                .GET().build();

        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) return Optional.empty();

        JsonArray props = JsonParser.parseString(res.body()).getAsJsonObject().getAsJsonArray("properties");
        for (JsonElement el : props) {
            JsonObject obj = el.getAsJsonObject();
            if ("textures".equals(obj.get("name").getAsString())) {
                return Optional.of(new SignedTextures(obj.get("value").getAsString(), obj.get("signature").getAsString()));
            }
        }
        return Optional.empty();
    }

    /**
     * The username is URL-encoded before it goes into the path; any non-200 answer, such as for an
     * unknown name, gives an empty result, as does a body missing id or name.
     */
    private static Optional<MojangProfile> fetchMojangProfile(String username) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(String.format(
                        "https://api.mojang.com/users/profiles/minecraft/%s",
                        URLEncoder.encode(username, StandardCharsets.UTF_8))))
                .timeout(Duration.ofSeconds(5))
                .GET().build();

        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) return Optional.empty();

        String body = res.body();
        String uuid = match(JSON_UUID, body);
        String name = match(JSON_NAME, body);
        return uuid != null && name != null ? Optional.of(new MojangProfile(uuid, name)) : Optional.empty();
    }

    /**
     * Returns the first capture group of the first match anywhere in the string, or null.
     */
    private static String match(Pattern p, String s) {
        Matcher m = p.matcher(s);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Every reply gets the same coloured prefix; callers add their own colour codes after it.
     */
    private static void send(ServerPlayer player, String msg) {
        player.sendSystemMessage(Component.literal("§6[SkinsRich] §f" + msg));
    }

    /**
     * value holds the base64 textures JSON; signature is empty for values built by
     * buildTexturesValue.
     */
    private record SignedTextures(String value, String signature) {
    }

    private record MojangProfile(String uuid, String name) {
    }

    /**
     * The array is held as given; handleUpload stores the packet's own array.
     */
    private record FileSkin(byte[] png, boolean slim) {
    }
}
