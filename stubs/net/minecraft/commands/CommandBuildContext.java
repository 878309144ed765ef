// Stand-in for Minecraft's CommandBuildContext (registry access for commands); the mod needs none.
package net.minecraft.commands;

public interface CommandBuildContext {
}
