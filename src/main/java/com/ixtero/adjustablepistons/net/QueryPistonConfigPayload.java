/*
 * Request payload naming a single block position, registered under the query_piston_config id and
 * encoded as just that position.
 */
package com.ixtero.adjustablepistons.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record QueryPistonConfigPayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<QueryPistonConfigPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "query_piston_config")
    );

    /**
     * With one field, encoding writes pos through BlockPos.STREAM_CODEC, and decoding passes the
     * read position straight to the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QueryPistonConfigPayload> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, QueryPistonConfigPayload::pos, QueryPistonConfigPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
