/*
 * Client-to-server request to set an adjustable piston's length at a position. The server handler
 * checks distance, block type and the held configurator, and then clamps the value.
 */
package com.ixtero.adjustablepistons.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SetPistonConfigPayload(BlockPos pos, int length) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetPistonConfigPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "set_piston_config")
    );

    /**
     * Encoded as the position followed by the length as a variable-length int. Nothing here limits
     * the length, so any int, including a negative one, can arrive.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetPistonConfigPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            SetPistonConfigPayload::pos,
            ByteBufCodecs.VAR_INT,
            SetPistonConfigPayload::length,
            SetPistonConfigPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
