// Stand-in for Fabric's PayloadTypeRegistry: per-direction tables mapping payload types to their stream codecs.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only the two play directions; Fabric API also has configuration-phase registries.
 */
public interface PayloadTypeRegistry<B extends FriendlyByteBuf> {
    /** Registry for payloads the client sends to the server during play. */
    static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return PayloadTypeRegistryImpl.SERVERBOUND_PLAY;
    }

    /** Registry for payloads the server sends to the client during play. */
    static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return PayloadTypeRegistryImpl.CLIENTBOUND_PLAY;
    }

    /** Registers a payload type with its codec; a type id may be registered only once per direction. */
    <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec);

    /** Looks up the codec registered for a type in this direction, or null when the type is not registered. */
    <T extends CustomPacketPayload> StreamCodec<? super B, T> codecFor(CustomPacketPayload.Type<T> type);
}

/** The table behind each direction; package-private so only this file uses it. */
final class PayloadTypeRegistryImpl<B extends FriendlyByteBuf> implements PayloadTypeRegistry<B> {
    static final PayloadTypeRegistryImpl<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistryImpl<>("serverbound play");
    static final PayloadTypeRegistryImpl<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistryImpl<>("clientbound play");

    private final String direction;
    private final Map<Identifier, CustomPacketPayload.TypeAndCodec<? super B, ?>> entries = new ConcurrentHashMap<>();

    private PayloadTypeRegistryImpl(String direction) {
        this.direction = direction;
    }

    @Override
    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(codec, "codec");
        CustomPacketPayload.TypeAndCodec<B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, codec);
        if (entries.putIfAbsent(type.id(), entry) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered for " + direction);
        }
        return entry;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<? super B, T> codecFor(CustomPacketPayload.Type<T> type) {
        CustomPacketPayload.TypeAndCodec<? super B, ?> entry = entries.get(type.id());
        return entry == null ? null : (StreamCodec<? super B, T>) entry.codec();
    }

    @Override
    public String toString() {
        return "PayloadTypeRegistry[" + direction + "]";
    }
}
