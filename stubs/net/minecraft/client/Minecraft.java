// Stand-in for Minecraft's client: the game folder, the local player, its textures, its thread's
// task queue and the integrated server it plays on.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.thread.BlockableEventLoop;

public class Minecraft extends BlockableEventLoop {
    private static Minecraft instance;

    public final File gameDirectory;
    /**
     * A LocalPlayer in Minecraft; typed as AbstractClientPlayer here.
     */
    public AbstractClientPlayer player;
    private final TextureManager textureManager = new TextureManager();
    private final MinecraftServer singleplayerServer;

    public Minecraft(File gameDirectory, MinecraftServer singleplayerServer) {
        this.gameDirectory = gameDirectory;
        this.singleplayerServer = singleplayerServer;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }
}
