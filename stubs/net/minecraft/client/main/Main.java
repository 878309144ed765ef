// Stand-in for the game in the host run (not part of the mod): creates the mod's entrypoints as
// Fabric Loader does, starts the integrated server, joins the local player (whose client runs the
// mod), then reads what players type from standard input and prints what they would see.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

public class Main {
    private static final CommandDispatcher<CommandSourceStack> SERVER_COMMANDS = new CommandDispatcher<>();
    private static final CommandDispatcher<FabricClientCommandSource> CLIENT_COMMANDS = new CommandDispatcher<>();
    private static final FabricClientCommandSource CLIENT_SOURCE = new FabricClientCommandSource();
    /** The players as the local client sees them. */
    private static final List<AbstractClientPlayer> SEEN = new ArrayList<>();
    private static MinecraftServer server;
    private static Minecraft client;

    /** Runs the game for the mod whose fabric.mod.json the loader read. */
    public static void run(JsonObject mod, String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        String name = args.length > 1 ? args[1] : "Steve";
        Path worldDir = gameDir.resolve("saves").resolve("world");
        Files.createDirectories(worldDir);
        server = new MinecraftServer(worldDir);
        client = new Minecraft(gameDir.toFile(), server);

        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) ((ModInitializer) create(entrypoint)).onInitialize();
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) ((ClientModInitializer) create(entrypoint)).onInitializeClient();

        // Registry access is passed as null here, while the game hands listeners a real
        // CommandBuildContext, and the environment is always INTEGRATED.
        CommandRegistrationCallback.EVENT.invoker().register(SERVER_COMMANDS, null, Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        // Registry access is null here too, unlike the game, which passes a CommandBuildContext.
        ClientCommandRegistrationCallback.EVENT.invoker().register(CLIENT_COMMANDS, null);
        client.player = join(name, true);
        tick();
        render();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            String[] words = line.split(" ", 3);
            if (line.startsWith("/")) {
                typed(line.substring(1));
            } else if (words[0].equals("join") && words.length == 2) {
                join(words[1], false);
            } else if (words[0].equals("as") && words.length == 3 && words[2].startsWith("/") && player(words[1]) != null) {
                runServerCommand(player(words[1]), words[2].substring(1));
            } else if (words[0].equals("suggest") && line.startsWith("suggest /")) {
                suggest(line.substring("suggest /".length()));
            } else {
                System.out.println("Type /command, join NAME, as NAME /command or suggest /command (NAME online)");
            }
            tick();
            render();
        }

        System.out.println(name + " left the game");
        // The handler is null here, unlike the game, which passes the connection's
        // ClientPacketListener.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        render();
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    private static Object create(JsonElement className) throws ReflectiveOperationException {
        return Class.forName(className.getAsString(), true, Main.class.getClassLoader()).getDeclaredConstructor().newInstance();
    }

    private static AbstractClientPlayer join(String name, boolean modded) {
        UUID id = UUIDUtil.createOfflinePlayerUUID(name);
        ServerPlayer player = new ServerPlayer(new GameProfile(id, name, new PropertyMap()), modded);
        server.getPlayerList().getPlayers().add(player);
        AbstractClientPlayer seen = new AbstractClientPlayer(new GameProfile(id, name, new PropertyMap()));
        SEEN.add(seen);
        System.out.println(name + " joined the game (" + id + (modded ? ", with the mod)" : ", vanilla client)"));
        // No PacketSender is given here; the game passes the connection's sender.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, null, server);
        return seen;
    }

    private static ServerPlayer player(String name) {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.getGameProfile().name().equals(name)).findFirst().orElse(null);
    }

    /** A command typed by the local player: the client's own commands first, then the server's. */
    private static void typed(String command) {
        if (CLIENT_COMMANDS.getRoot().getChild(command.split(" ", 2)[0]) == null) {
            runServerCommand(server.getPlayerList().getPlayer(client.player.getUUID()), command);
            return;
        }
        try {
            CLIENT_COMMANDS.execute(command, CLIENT_SOURCE);
        } catch (CommandSyntaxException e) {
            CLIENT_SOURCE.sendError(Component.literal(e.getMessage()));
        }
    }

    private static void runServerCommand(ServerPlayer player, String command) {
        try {
            SERVER_COMMANDS.execute(command, new CommandSourceStack(player));
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.literal(e.getMessage()));
        }
    }

    private static void suggest(String command) {
        Set<String> texts = new TreeSet<>();
        CLIENT_COMMANDS.getCompletionSuggestions(command, CLIENT_SOURCE).join().getList().forEach(s -> texts.add(s.getText()));
        ServerPlayer player = server.getPlayerList().getPlayer(client.player.getUUID());
        SERVER_COMMANDS.getCompletionSuggestions(command, new CommandSourceStack(player)).join().getList().stream()
                .map(Suggestion::getText).forEach(texts::add);
        System.out.println("suggestions: " + String.join(", ", texts));
    }

    /** Runs the server's and the client's queued work and the mod's background tasks until all are done. */
    private static void tick() {
        do {
            ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
        } while (server.runAllTasks() | client.runAllTasks() || !ForkJoinPool.commonPool().isQuiescent());
    }

    /** What the local client renders for each player, through getSkin(). */
    private static void render() {
        for (AbstractClientPlayer player : SEEN) {
            PlayerSkin skin = player.getSkin();
            String size = client.getTextureManager().getTexture(skin.body().texturePath()) instanceof DynamicTexture texture
                    ? " " + texture.getPixels().getWidth() + "x" + texture.getPixels().getHeight() : "";
            System.out.println("[render] " + player.getName().getString() + ": body " + skin.body().id() + size
                    + ", model " + skin.model().name().toLowerCase(Locale.ROOT) + ", cape " + (skin.cape() == null ? "none" : skin.cape().id()));
        }
    }
}
