/*
 * Carries a piston's position and facing together with a list of route marker positions in one
 * payload.
 */
package com.ixtero.adjustablepistons.net;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RouteMarkersPayload(BlockPos pistonPos, Direction facing, List<BlockPos> markers) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RouteMarkersPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "route_markers")
    );

    /**
     * Fields go in the order piston position, facing, then the marker list, with list order kept.
     * The list codec caps the list at 128 positions, and a longer list is rejected rather than cut
     * short.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RouteMarkersPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            RouteMarkersPayload::pistonPos,
            Direction.STREAM_CODEC,
            RouteMarkersPayload::facing,
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(128)),
            RouteMarkersPayload::markers,
            RouteMarkersPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
