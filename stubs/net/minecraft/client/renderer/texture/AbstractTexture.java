// Stand-in for Minecraft's AbstractTexture: a texture the client holds until it is released.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public abstract void close();
}
