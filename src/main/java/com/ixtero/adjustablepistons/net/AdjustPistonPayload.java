/*
 * A network payload that carries a block position and a signed change amount. It has a registry
 * type ID and a codec that turns it into bytes and back.
 */
package com.ixtero.adjustablepistons.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AdjustPistonPayload(BlockPos pos, int delta) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AdjustPistonPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "adjust_piston"));

    /**
     * The order of the pairs fixes the wire order: the position first, then delta as a VarInt. A
     * delta of 1 takes one byte, but a delta of -1 takes five, because VAR_INT does not
     * zigzag-encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AdjustPistonPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, AdjustPistonPayload::pos,
                    ByteBufCodecs.VAR_INT, AdjustPistonPayload::delta,
                    AdjustPistonPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
