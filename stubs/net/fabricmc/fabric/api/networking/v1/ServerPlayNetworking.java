// Stand-in for Fabric API's ServerPlayNetworking: payloads between the server and the host's one
// modded client (the local player's); other players' clients are vanilla and take none.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static Set<CustomPacketPayload.Type<?>> getGlobalReceivers() {
        return RECEIVERS.keySet();
    }

    /** True only where the player's client runs the mod and has a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.modded && ClientPlayNetworking.getGlobalReceivers().contains(type);
    }

    /** Received on the client thread; a vanilla client drops it. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Delivered in-process to the local client's task queue rather than written to the
        // player's connection as Fabric API does; for a player that is not modded, nothing is
        // delivered.
        CustomPacketPayload received = PayloadTypeRegistry.clientboundPlay().transfer(payload);
        if (player.connection.modded) Minecraft.getInstance().execute(() -> ClientPlayNetworking.receive(received));
    }

    /** Hands a payload from a player's client to its receiver; called on the server thread. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler != null) handler.receive(payload, () -> player);
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        ServerPlayer player();
    }
}
