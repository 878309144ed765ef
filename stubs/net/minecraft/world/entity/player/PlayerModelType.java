// Stand-in for Minecraft's PlayerModelType: the arm width of a skin.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
