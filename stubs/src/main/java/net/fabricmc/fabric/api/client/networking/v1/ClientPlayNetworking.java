// Stand-in for Fabric API's ClientPlayNetworking: sends payloads to the integrated server through their codecs, and receives the server's.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Encodes with the serverbound codec (unregistered types fail) and hands it to the server as from this client's player. */
    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.singleplayerServer == null) {
            throw new IllegalStateException("Cannot send packets when not in game");
        }
        CustomPacketPayload decoded = ServerPlayNetworking.roundTrip(PayloadTypeRegistry.serverboundPlay(), payload);
        ServerPlayer sender = client.singleplayerServer.getPlayer(client.player.getUUID());
        if (sender != null) {
            ServerPlayNetworking.deliver(sender, decoded);
        }
    }

    /** The client side of a server send: only the client whose player it is receives it. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(ServerPlayer player, T payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || !client.player.getUUID().equals(player.getUUID())) {
            return;
        }
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler != null) {
            // Runs on the calling thread; Fabric API runs play payload handlers on the client
            // thread.
            handler.receive(payload, () -> client);
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
