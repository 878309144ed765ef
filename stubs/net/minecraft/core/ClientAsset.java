// Stand-in for Minecraft's ClientAsset: an asset id and, for textures, the texture's path.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {

    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }
}
