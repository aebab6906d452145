/*
 * A network payload that carries a block position, an integer length and an extended flag. Its
 * type ID sits in the same namespace as the mod's other payloads.
 */
package com.ixtero.adjustablepistons.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record LongPistonRenderPayload(BlockPos pos, int length, boolean extended) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LongPistonRenderPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "long_piston_render"));

    /**
     * The codec encodes pos, then length as a VarInt, then extended as a single boolean byte.
     * Decoding reads the fields in that same order and passes them to the record constructor, so
     * the pair order must match the constructor's parameter order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LongPistonRenderPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, LongPistonRenderPayload::pos,
                    ByteBufCodecs.VAR_INT, LongPistonRenderPayload::length,
                    ByteBufCodecs.BOOL, LongPistonRenderPayload::extended,
                    LongPistonRenderPayload::new
            );

    /**
     * This returns the shared static TYPE instance, so every payload of this record reports the
     * same type.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
