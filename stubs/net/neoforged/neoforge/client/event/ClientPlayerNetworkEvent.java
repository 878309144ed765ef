// Stand-in for NeoForge's ClientPlayerNetworkEvent, on the real event bus's Event.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {

    /** Posted when the local player leaves a server or world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
