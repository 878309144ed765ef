// Stand-in for Minecraft's Packet: a vanilla packet sent by the server.
package net.minecraft.network.protocol;

/**
 * Has no type parameter or methods, unlike Minecraft's generic Packet.
 */
public interface Packet {
}
