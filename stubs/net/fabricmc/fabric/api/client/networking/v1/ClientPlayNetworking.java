// Stand-in for Fabric API's ClientPlayNetworking: payloads between the local client and the
// integrated server it plays on.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static Set<CustomPacketPayload.Type<?>> getGlobalReceivers() {
        return RECEIVERS.keySet();
    }

    /** True only where the server has a receiver for the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // Checks the server's registered receivers directly, while Fabric API checks the channels
        // the server announced.
        return ServerPlayNetworking.getGlobalReceivers().contains(type);
    }

    /** Received on the server thread, from the local player. */
    public static void send(CustomPacketPayload payload) {
        // Delivered in-process to the integrated server's task queue, unlike Fabric API, which
        // sends a packet over the client's connection.
        Minecraft client = Minecraft.getInstance();
        MinecraftServer server = client.getSingleplayerServer();
        CustomPacketPayload received = PayloadTypeRegistry.serverboundPlay().transfer(payload);
        server.execute(() -> ServerPlayNetworking.receive(server.getPlayerList().getPlayer(client.player.getUUID()), received));
    }

    /** Hands a payload from the server to its receiver; called on the client thread. */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler != null) handler.receive(payload, Minecraft::getInstance);
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
