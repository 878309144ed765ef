// Stand-in for Minecraft's client side of the connection to a server.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
