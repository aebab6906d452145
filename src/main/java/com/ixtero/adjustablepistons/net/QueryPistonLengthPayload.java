/*
 * A network payload that carries only a block position, with its own type ID and a codec built
 * from the position codec alone.
 */
package com.ixtero.adjustablepistons.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record QueryPistonLengthPayload(BlockPos pos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<QueryPistonLengthPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "query_piston_length"));

    /**
     * With a single field, composite writes just the position and rebuilds the record from it. No
     * other data travels, so the type ID alone tells this payload apart from the others.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QueryPistonLengthPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, QueryPistonLengthPayload::pos,
                    QueryPistonLengthPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
