// Stand-in for Fabric API's PacketSender (a connection's sender); the mod uses none.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
