/*
 * End-to-end tests that each run the launcher in a fresh game folder and check its printed log and
 * the saved world data. Setup writes a slim 64x64 skin and a 64x32 legacy skin into the game's
 * skinsrich folder. Typed lines such as "/skinfile steve" run as Steve, "join Alex" adds a player,
 * and "suggest" asks for completions. Here run never gets a web folder.
 */
package com.lanranex.skinsrich;

import static com.lanranex.skinsrich.HostRun.ALEX;
import static com.lanranex.skinsrich.HostRun.STEVE;
import static com.lanranex.skinsrich.HostRun.png;
import static com.lanranex.skinsrich.HostRun.run;
import static com.lanranex.skinsrich.HostRun.worldData;
import static com.lanranex.skinsrich.HostRun.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The offline jobs, each played through the host run as a user would. */
class HostRunTest {
    /**
     * The start of Steve's render line once his custom skin is used; tests append the size, model
     * and cape.
     */
    private static final String STEVE_SKIN = "[render] Steve: body skinsrich:skins/" + STEVE;
    /**
     * The body and model a player renders with when no custom skin applies.
     */
    private static final String VANILLA = "body minecraft:entity/player/wide/steve, model wide";

    @TempDir
    Path game;
    Path world;

    @BeforeEach
    void skins() throws Exception {
        world = game.resolve("saves/world");
        // steve.png leaves the slim arm columns clear; old.png is 64x32, so uploading it goes
        // through the legacy conversion.
        write(game.resolve("skinsrich/steve.png"), png(64, 64, true));
        write(game.resolve("skinsrich/old.png"), png(64, 32, false));
    }

    @Test
    void modStartsWithItsCommandsAndMixin() throws Exception {
        // Completions for "/" list the mod's commands in sorted order. The log must also show the
        // mixin loaded and Steve drawn with the vanilla skin.
        String out = run(game, null, "suggest /");
        assertTrue(out.contains("MixinAbstractClientPlayerSkin loaded"), out);
        assertTrue(out.contains("suggestions: cape, skin, skinfile, skinsrich"), out);
        assertTrue(out.contains("[render] Steve: " + VANILLA), out);
    }

    @Test
    void skinfileUploadsTheSkinAndItRendersSlim() throws Exception {
        String out = run(game, null, "/skinfile steve");
        // The client's notice comes directly before the server's reply. The model is slim because
        // the uploaded image has the clear arm columns.
        assertTrue(out.contains("[client] [SkinsRich] Uploading skin...\n[to Steve] [SkinsRich] Skin uploaded from file (slim)"), out);
        assertTrue(out.contains(STEVE_SKIN + " 64x64, model slim, cape none"), out);
        // The server stores the upload byte for byte in the world's skins folder, named by Steve's
        // UUID.
        assertArrayEquals(png(64, 64, true), Files.readAllBytes(world.resolve("skinsrich/skins/" + STEVE + ".png")));
    }

    @Test
    void legacyUploadRendersAt64x64() throws Exception {
        // The name may be quoted and keep its .png extension. The 64x32 upload still renders at
        // 64x64, and wide, because png(..., false) fills the arm columns.
        String out = run(game, null, "/skinfile \"old.png\"");
        assertTrue(out.contains(STEVE_SKIN + " 64x64, model wide"), out);
    }

    @Test
    void skinfileSuggestsThePngNames() throws Exception {
        // A non-PNG file in the folder must not appear among the suggestions.
        write(game.resolve("skinsrich/notes.txt"), new byte[1]);
        String out = run(game, null, "suggest /skinfile ", "suggest /skinfile st");
        // An empty argument lists both PNG names without extension, in order; the prefix "st"
        // keeps only steve.
        assertTrue(out.contains("suggestions: old, steve\n"), out);
        assertTrue(out.contains("suggestions: steve\n"), out);
    }

    @Test
    void worldDataIsSavedAndLoadedWithTheWorld() throws Exception {
        run(game, null, "/skinfile steve");
        assertTrue(worldData(game).getAsJsonObject("file_skins").getAsJsonObject(STEVE.toString()).get("slim").getAsBoolean());
        // A second run with no lines reloads the world saved by the first run, counting one file
        // skin and rendering it slim again.
        String out = run(game, null);
        assertTrue(out.contains("Loaded 0 skins, 1 file skins and 0 capes"), out);
        assertTrue(out.contains(STEVE_SKIN + " 64x64, model slim"), out);
    }

    @Test
    void joinSendsOthersSkinsToTheJoinerAndItsOwnToAll() throws Exception {
        write(world.resolve("skinsrich/skins/" + ALEX + ".png"), png(64, 64, false));
        write(world.resolve("skinsrich/skins/" + STEVE + ".png"), png(64, 64, true));
        // Both players' files and entries are written straight into the world before the run, so
        // the join itself must send them: Alex's skin to everyone, and Steve's to Alex.
        worldData(game, "{\"file_skins\":{\"" + ALEX + "\":{\"slim\":false},\"" + STEVE + "\":{\"slim\":true}}}");
        String out = run(game, null, "join Alex");
        assertTrue(out.contains("Skin register for " + ALEX + " (classic)"), out);
        assertTrue(out.contains(STEVE_SKIN + " 64x64, model slim"), out);
        assertTrue(out.contains("[render] Alex: body skinsrich:skins/" + ALEX + " 64x64, model wide"), out);
    }

    @Test
    void modelSwitchesAndNeedsASkin() throws Exception {
        // The first model change fails because Steve has no skin yet. After the slim upload,
        // switching to classic renders wide and saves slim as false.
        String out = run(game, null, "/skin model classic", "/skinfile steve", "/skin model classic");
        assertTrue(out.contains("There's no skin applied, use: /skinsrich for see all commands\n"), out);
        assertTrue(out.contains("[to Steve] [SkinsRich] Model changed to classic.\n"), out);
        assertTrue(out.contains(STEVE_SKIN + " 64x64, model wide, cape none\n"), out);
        assertFalse(worldData(game).getAsJsonObject("file_skins").getAsJsonObject(STEVE.toString()).get("slim").getAsBoolean());
    }

    @Test
    void leavingTheServerClearsTheClient() throws Exception {
        String out = run(game, null, "/skinfile steve");
        // endsWith pins the order at shutdown: Steve leaves, then the client's last output shows
        // him back on the vanilla skin.
        assertTrue(out.endsWith(STEVE_SKIN + " 64x64, model slim, cape none\nSteve left the game\n"
                + "[render] Steve: " + VANILLA + ", cape none\n"), out);
    }

    @Test
    void clearRemovesTheSkinAndItsFile() throws Exception {
        String out = run(game, null, "/skinfile steve", "/skin clear");
        // Clearing logs the removal, applies Steve's profile skin again and renders vanilla, in
        // that order.
        assertTrue(out.contains("Custom skin removed.\nINFO SkinsRich [SkinsRich Network] Applied skin for UUID: " + STEVE
                + "\n[render] Steve: " + VANILLA), out);
        assertFalse(Files.exists(world.resolve("skinsrich/skins/" + STEVE + ".png")));
        // The stored PNG is deleted, and the file_skins map is still saved, now empty.
        assertEquals("{}", worldData(game).get("file_skins").toString());
    }

    @Test
    void refreshSendsTheSkinAgain() throws Exception {
        // Refresh fails before any upload; after one, it registers the skin again with its slim
        // model.
        String out = run(game, null, "/skin refresh", "/skinfile steve", "/skin refresh");
        assertTrue(out.contains("There's no skin applied, use: /skinsrich for see all commands.\n"), out);
        assertTrue(out.contains("Skin reloaded!\nINFO SkinsRich [SkinsRich] Skin register for " + STEVE + " (slim)."), out);
    }

    @Test
    void capeRefreshAndClear() throws Exception {
        // The cape exists only in the seeded world data. After clear, the second refresh has
        // nothing to reload, and the capes map is saved empty.
        worldData(game, "{\"capes\":{\"" + STEVE + "\":\"https://textures.minecraft.net/texture/cape\"}}");
        String out = run(game, null, "/cape refresh", "/cape clear", "/cape refresh");
        assertTrue(out.contains("[to Steve] [SkinsRich] Cape reloaded!"), out);
        assertTrue(out.contains("[to Steve] [SkinsRich] Custom cape removed."), out);
        assertTrue(out.contains("[to Steve] [SkinsRich] There's no cape applied. Use: /cape set <username>"), out);
        assertEquals("{}", worldData(game).get("capes").toString());
    }

    @Test
    void helpListsTheCommands() throws Exception {
        // The help text goes to Steve, one command per line, each line ending in a space.
        String out = run(game, null, "/skinsrich");
        assertTrue(out.contains("[to Steve] SkinsRich - Mod created by Jordan Vale / Kit Marsh.\n"), out);
        assertTrue(out.contains(" - /skin mineskin <id or url> \n"), out);
    }

    @Test
    void onlyPlayersWithASkinRenderIt() throws Exception {
        String out = run(game, null, "/skinfile steve", "join Alex");
        // Alex joins after Steve's upload. His render line directly follows Steve's and stays
        // vanilla, because he has no skin of his own.
        assertTrue(out.contains(STEVE_SKIN + " 64x64, model slim, cape none\n[render] Alex: " + VANILLA + ", cape none"), out);
    }

    @Test
    void uploadsShareTheCooldownAndBadFilesAreRefused() throws Exception {
        // 30001 bytes is one over the 30 KB limit; text.png has a PNG name but not PNG content.
        write(game.resolve("skinsrich/big.png"), new byte[30_001]);
        write(game.resolve("skinsrich/text.png"), "not a png at all, but long enough".getBytes(StandardCharsets.UTF_8));
        // The three refused files fail on the client, so Steve's upload still goes through. The
        // old.png upload right after it meets the shared cooldown.
        String out = run(game, null, "/skinfile missing", "/skinfile big", "/skinfile text", "/skinfile steve", "/skinfile old");
        assertTrue(out.contains("[client error] File doesn't exist " + game.resolve("skinsrich/missing.png")), out);
        assertTrue(out.contains("[client error] PNG file size is more than 30 KB."), out);
        assertTrue(out.contains("[client error] Skin not valid: is not a PNG."), out);
        assertTrue(out.contains("[to Steve] [SkinsRich] Wait a few seconds before modifying your skin again."), out);
        assertTrue(out.contains(STEVE_SKIN + " 64x64, model slim"), out);
    }

    @Test
    void modelOnTexturesKeepsTheUrlAndDropsTheSignature() throws Exception {
        // A signed skin whose textures hold only a URL; changing its model must rewrite this
        // value.
        String value = Base64.getEncoder().encodeToString(
                "{\"textures\":{\"SKIN\":{\"url\":\"https://textures.minecraft.net/texture/s\"}}}".getBytes(StandardCharsets.UTF_8));
        worldData(game, "{\"skins\":{\"" + STEVE + "\":{\"value\":\"" + value + "\",\"signature\":\"sig\"}}}");
        String out = run(game, null, "/skin model slim");
        assertTrue(out.contains("Model changed to slim."), out);
        JsonObject saved = worldData(game).getAsJsonObject("skins").getAsJsonObject(STEVE.toString());
        // Rewriting the value voids the old signature, which is saved as an empty string.
        assertEquals("", saved.get("signature").getAsString());
        JsonObject textures = JsonParser.parseString(new String(Base64.getDecoder().decode(saved.get("value").getAsString()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The new value names the profile, keeps the original URL and adds slim as the SKIN
        // metadata model.
        assertEquals("Steve", textures.get("profileName").getAsString());
        assertEquals("{\"url\":\"https://textures.minecraft.net/texture/s\",\"metadata\":{\"model\":\"slim\"}}",
                textures.getAsJsonObject("textures").get("SKIN").toString());
    }

    @Test
    void joinSendsAPlayerWithBothKindsOfSkinOnlyItsFile() throws Exception {
        write(world.resolve("skinsrich/skins/" + ALEX + ".png"), png(64, 64, false));
        // Alex has both a textures entry and a file skin with its PNG.
        worldData(game, "{\"skins\":{\"" + ALEX + "\":{\"value\":\"e30=\",\"signature\":\"\"}},\"file_skins\":{\"" + ALEX + "\":{\"slim\":false}}}");
        String out = run(game, null);
        // split with limit -1 keeps a trailing empty part, so length minus one counts the
        // occurrences. The file skin must be registered exactly once, and the textures entry never
        // applied.
        assertEquals(1, out.split("Skin register for " + ALEX, -1).length - 1, out);
        assertFalse(out.contains("Applied skin for UUID: " + ALEX), out);
    }

    @Test
    void badEntriesInTheDataAreSkippedAndTheRestLoads() throws Exception {
        // "nope" is not a UUID, Steve's file skin has no PNG in the world's skins folder in this
        // test, and Alex's cape URL is on another host.
        worldData(game, "{\"skins\":{\"nope\":{\"value\":\"v\"},\"" + ALEX + "\":{\"value\":\"e30=\",\"signature\":\"\"}},"
                + "\"file_skins\":{\"" + STEVE + "\":{\"slim\":true}},\"capes\":{\"" + ALEX + "\":\"https://evil.example/c\"}}");
        String out = run(game, null);
        assertTrue(out.contains("Skipping invalid skin entry nope"), out);
        assertTrue(out.contains("Skipping invalid file skin entry " + STEVE), out);
        // Only Alex's skin entry is counted, and the bad entries don't stop the rest from loading.
        assertTrue(out.contains("Loaded 1 skins, 0 file skins and 0 capes"), out);
    }
}
