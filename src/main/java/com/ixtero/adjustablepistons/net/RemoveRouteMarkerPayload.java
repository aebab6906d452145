/*
 * Client-to-server request to remove one route marker, identified only by its index, which comes
 * from the client's hovered-marker lookup.
 */
package com.ixtero.adjustablepistons.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RemoveRouteMarkerPayload(int index) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RemoveRouteMarkerPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "remove_route_marker")
    );

    /**
     * The index is encoded as a variable-length int, and the codec does not limit its range, so
     * negative or large values decode as they are.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveRouteMarkerPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            RemoveRouteMarkerPayload::index,
            RemoveRouteMarkerPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
