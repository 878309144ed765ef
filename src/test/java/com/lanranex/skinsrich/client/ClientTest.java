/*
 * Tests the client-side code in this JVM. ClientSkinManager stores signed skins and skin images,
 * PlayerRenderHandler finds a player's texture, SkinApplicationHelper writes textures into a
 * profile, and ClientSkinFiles prepares an upload from the game's skinsrich folder. Two tests
 * first build a Minecraft object over the temp folder.
 */
package com.lanranex.skinsrich.client;

import static com.lanranex.skinsrich.HostRun.png;
import static com.lanranex.skinsrich.HostRun.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's public calls, its skin files and NeoForge's logout, on the game stand-in in this JVM. */
class ClientTest {
    /**
     * An opaque textures value; the tests only check that it comes back unchanged.
     */
    private static final String VALUE = "e30=";

    @TempDir
    Path game;

    private AbstractClientPlayer player() {
        // Each call makes a new random UUID, so two players both named Alex are still separate.
        return new AbstractClientPlayer(new GameProfile(UUID.randomUUID(), "Alex", new PropertyMap()));
    }

    @Test
    void neoForgeLogoutClearsTheClientSkins() {
        UUID id = UUID.randomUUID();
        ClientSkinManager.updateSkin(id, VALUE, "sig");
        // Posting LoggingOut on a bus with RenderEventHandler registered must empty both the
        // lookup by id and the whole map.
        IEventBus bus = BusBuilder.builder().build();
        bus.register(RenderEventHandler.class);
        bus.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertNull(ClientSkinManager.getCustomSkin(id));
        assertTrue(ClientSkinManager.getAll().isEmpty());
    }

    @Test
    void publicCallsGiveAndApplySkins() throws Exception {
        Minecraft client = new Minecraft(game.toFile(), null);
        AbstractClientPlayer alex = player();
        AbstractClientPlayer bob = player();
        ClientSkinManager.updateSkin(bob.getUUID(), VALUE, "sig");
        assertEquals("sig", ClientSkinManager.getCustomSkin(bob.getUUID()).textureSignature);
        // Clearing the map that getAll returns leaves the stored skin in place.
        ClientSkinManager.getAll().clear();
        assertEquals(VALUE, ClientSkinManager.getAll().get(bob.getUUID()).textureValue);

        ClientSkinManager.updateSkinImage(alex.getUUID(), png(64, 64, true), true);
        // The image upload only takes effect as a client task; runAllTasks runs it before the
        // texture lookup.
        client.runAllTasks();
        assertEquals("skinsrich:skins/" + alex.getUUID(), PlayerRenderHandler.getCustomSkinForPlayer(alex).body().id().toString());
        // Bob has only a textures value and no image, so the render lookup finds nothing for him.
        assertNull(PlayerRenderHandler.getCustomSkinForPlayer(bob));

        // Applying twice leaves only the second textures property on the profile.
        SkinApplicationHelper.applyCustomSkinToPlayer(alex, "old", "");
        SkinApplicationHelper.applyCustomSkinToPlayer(alex, VALUE, "sig");
        assertEquals(List.of(new Property("textures", VALUE, "sig")), List.copyOf(alex.getGameProfile().properties().get("textures")));
    }

    @Test
    void prepareFindsChecksAndPacksTheFile() throws Exception {
        new Minecraft(game.toFile(), null);
        Path dir = game.resolve("skinsrich");
        byte[] skin = png(64, 64, false);
        write(dir.resolve("my skin.png"), skin);
        write(dir.resolve("Upper.PNG"), skin);
        write(dir.resolve("big.png"), new byte[30_001]);
        write(dir.resolve("bad.png"), png(32, 32, false));
        // Surrounding spaces and quotes are stripped and .png is added. An upper-case extension
        // and a full path also resolve to the file.
        assertEquals(skin.length, ClientSkinFiles.prepare(" \"my skin\" ").packet().png().length);
        assertEquals(skin.length, ClientSkinFiles.prepare("Upper.PNG").packet().png().length);
        assertEquals(skin.length, ClientSkinFiles.prepare(dir.resolve("my skin.png").toString()).packet().png().length);
        // Errors are text that starts with the §c red format code. A lone quote names no existing
        // file.
        assertEquals("§cPNG file size is more than 30 KB.", ClientSkinFiles.prepare("big").error().getString());
        assertEquals("§cSkin not valid: skin is 32x32, must be 64x64 or 64x32.", ClientSkinFiles.prepare("bad").error().getString());
        assertTrue(ClientSkinFiles.prepare("\"").error().getString().startsWith("§cFile doesn't exist "));
    }
}
