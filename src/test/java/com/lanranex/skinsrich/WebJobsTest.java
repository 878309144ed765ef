/*
 * Tests of the commands that fetch profiles, textures or MineSkin skins, run against a web folder
 * that each test passes to the launcher. The folder is filled once for the whole class, with one
 * file per URL under its host and path. Each test still gets its own game folder, and some seed
 * the world data first. The tests check render lines, messages to players, and the signatures and
 * URLs that get saved.
 */
package com.lanranex.skinsrich;

import static com.lanranex.skinsrich.HostRun.STEVE;
import static com.lanranex.skinsrich.HostRun.png;
import static com.lanranex.skinsrich.HostRun.run;
import static com.lanranex.skinsrich.HostRun.worldData;
import static com.lanranex.skinsrich.HostRun.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that reach Mojang, MineSkin or a skin host, played against the web stand-in. */
class WebJobsTest {
    private static final String NOTCH = "069a79f444e94726a5befca90e38aaf5";
    private static final String RENDER = "[render] Steve: body skinsrich:skins/" + STEVE + " 64x64, model ";
    private static final String CAPE = "cape skinsrich:capes/" + STEVE;

    @TempDir
    static Path web;
    @TempDir
    Path game;

    private static void put(String url, String body) throws Exception {
        write(web.resolve(url), body.getBytes(StandardCharsets.UTF_8));
    }

    private static String base64(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** An account whose session profile has these textures (none when null). */
    private static void account(String name, String id, String textures) throws Exception {
        // The name lookup returns the id. The session profile under that id carries the textures
        // as base64 with the signature c2ln, which skinSet later expects to be saved.
        put("api.mojang.com/users/profiles/minecraft/" + name, "{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}");
        put("sessionserver.mojang.com/session/minecraft/profile/" + id, "{\"id\":\"" + id + "\",\"properties\":[" + (textures == null ? ""
                : "{\"name\":\"textures\",\"value\":\"" + base64(textures) + "\",\"signature\":\"c2ln\"}") + "]}");
    }

    @BeforeAll
    static void layOutTheWeb() throws Exception {
        // Notch has a slim skin and a cape, both on plain http URLs. Bare has no textures at all,
        // and Offsite's only texture is a cape on another host.
        account("Notch", NOTCH, "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/notch\",\"metadata\":"
                + "{\"model\":\"slim\"}},\"CAPE\":{\"url\":\"http://textures.minecraft.net/texture/cape\"}}}");
        account("Bare", "00000000000000000000000000000001", null);
        account("Offsite", "00000000000000000000000000000002", "{\"textures\":{\"CAPE\":{\"url\":\"https://capes.example.com/c.png\"}}}");
        write(web.resolve("textures.minecraft.net/texture/notch"), png(64, 64, true));
        write(web.resolve("textures.minecraft.net/texture/old"), png(64, 32, false));
        write(web.resolve("textures.minecraft.net/texture/cape"), png(64, 32, false));
        write(web.resolve("skins.example.com/alex.png"), png(64, 64, true));
        // One byte over 1 MiB for the too-big download; small.png is a valid PNG of the wrong
        // size.
        write(web.resolve("skins.example.com/huge.png"), new byte[1_048_577]);
        write(web.resolve("skins.example.com/small.png"), png(32, 32, false));
        // A MineSkin entry with variant classic, whose signed textures point at the legacy 64x32
        // texture.
        put("api.mineskin.org/v2/skins/a3e474be4d134acb895fac5b3a1fd064", "{\"skin\":{\"variant\":\"classic\",\"texture\":{\"data\":"
                + "{\"value\":\"" + base64("{\"textures\":{\"SKIN\":{\"url\":\"https://textures.minecraft.net/texture/old\"}}}")
                + "\",\"signature\":\"bXM=\"}}}}");
    }

    private JsonObject saved(String map) throws Exception {
        return worldData(game).getAsJsonObject(map);
    }

    @Test
    void skinSetAppliesTheAccountsSignedTextures() throws Exception {
        String out = run(game, web, "/skin set Notch");
        assertTrue(out.contains("[to Steve] [SkinsRich] Skin applied (Notch)"), out);
        assertTrue(out.contains(RENDER + "slim, cape none"), out);
        // The signature from the session profile is saved unchanged.
        assertEquals("c2ln", saved("skins").getAsJsonObject(STEVE.toString()).get("signature").getAsString());
    }

    @Test
    void skinUrlAppliesASlimPng() throws Exception {
        // The spaces around the URL are ignored. A skin from a bare URL has no signature, so an
        // empty one is saved.
        String out = run(game, web, "/skin url  https://skins.example.com/alex.png ");
        assertTrue(out.contains("[to Steve] [SkinsRich] Skin applied from URL (slim)"), out);
        assertTrue(out.contains(RENDER + "slim"), out);
        assertEquals("", saved("skins").getAsJsonObject(STEVE.toString()).get("signature").getAsString());
    }

    @Test
    void mineskinAppliesItsSignedTextures() throws Exception {
        // The id is taken from a skins page URL, with the dash, trailing slash and query dropped,
        // so it matches the file laid out for a3e474be4d134acb895fac5b3a1fd064.
        String out = run(game, web, "/skin mineskin https://mineskin.org/skins/a3e4-74be4d134acb895fac5b3a1fd064/?x=1");
        assertTrue(out.contains("[to Steve] [SkinsRich] Skin from MineSkin applied (classic)."), out);
        assertEquals("bXM=", saved("skins").getAsJsonObject(STEVE.toString()).get("signature").getAsString());
    }

    /** The cape shows on a custom skin: Steve starts with the one at this url. */
    private void skin(String url, String capes) throws Exception {
        // Seeds Steve with an unsigned skin at url, plus the given raw entries for the capes map.
        worldData(game, "{\"skins\":{\"" + STEVE + "\":{\"value\":\"" + base64("{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}")
                + "\",\"signature\":\"\"}},\"capes\":{" + capes + "}}");
    }

    @Test
    void capeSetRendersTheAccountsCapeOverHttps() throws Exception {
        skin("https://textures.minecraft.net/texture/notch", "");
        String out = run(game, web, "/cape set Notch");
        assertTrue(out.contains("[to Steve] [SkinsRich] Cape applied (Notch)"), out);
        assertTrue(out.contains(RENDER + "wide, " + CAPE), out);
        // Notch's profile gives the cape over http, but the saved URL uses https.
        assertEquals("https://textures.minecraft.net/texture/cape", saved("capes").get(STEVE.toString()).getAsString());
    }

    @Test
    void clientDownloadsALegacySkinAndDropsItWhenCleared() throws Exception {
        skin("http://textures.minecraft.net/texture/old", "");
        String out = run(game, web, "/skin clear");
        // The client downloads the legacy 64x32 texture, and it renders at 64x64 before the clear
        // command is echoed; at shutdown Steve is back to vanilla.
        assertTrue(out.contains(RENDER + "wide, cape none\n> /skin clear"), out);
        assertTrue(out.contains("Custom skin removed."), out);
        assertTrue(out.endsWith("left the game\n[render] Steve: body minecraft:entity/player/wide/steve, model wide, cape none\n"), out);
    }

    @Test
    void clientShowsTheCapeAndDropsItWhenCleared() throws Exception {
        skin("https://textures.minecraft.net/texture/notch", "\"" + STEVE + "\":\"https://textures.minecraft.net/texture/cape\"");
        String out = run(game, web, "/cape clear");
        // The seeded cape shows before the clear command, and the first render after removal has
        // no cape.
        assertTrue(out.contains(CAPE + "\n> /cape clear"), out);
        assertTrue(out.contains("Custom cape removed.\n" + RENDER + "wide, cape none"), out);
    }

    @Test
    void webErrorsAreReportedToThePlayer() throws Exception {
        // Six extra players join first. "as <name>" runs a line as that player, so each failure is
        // reported to the player who sent the command.
        String out = run(game, web, "join Alex", "join Bob", "join Carl", "join Dan", "join Eve", "join Fay",
                "/skin set Nobody", "as Alex /skin set Bare", "as Bob /skin url http://127.0.0.1/x.png",
                "as Carl /skin url https://skins.example.com/missing.png", "as Dan /skin url https://skins.example.com/huge.png",
                "as Eve /skin url https://skins.example.com/small.png", "as Fay /skin mineskin not-an-id",
                "as Fay /skin mineskin 0123abcd", "/cape set Offsite");
        // One expected message per failing line; Offsite's cape on another host counts as no cape.
        for (String message : new String[] {"[to Steve] [SkinsRich] User not found: Nobody",
                "[to Alex] [SkinsRich] User doesn't have a public skin or texture couldn't be obtained.",
                "[to Bob] [SkinsRich] URL not valid: needs to be http(s) and from a public server",
                "[to Carl] [SkinsRich] Couldn't download image (HTTP 404).",
                "[to Dan] [SkinsRich] Skin rejected:  image is too big.",
                "[to Eve] [SkinsRich] Skin rejected: skin is 32x32, must be 64x64 or 64x32.",
                "[to Fay] [SkinsRich] MineSkin id invalid.",
                "[to Fay] [SkinsRich] Skin doesn't exist in MineSkin: 0123abcd",
                "[to Steve] [SkinsRich] That user doesn't have cape equipped."})
            assertTrue(out.contains(message), message + "\n" + out);
    }
}
