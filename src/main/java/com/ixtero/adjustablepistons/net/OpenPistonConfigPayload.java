/*
 * Carries one piston's full settings to the client: position, current length, maximum length, push
 * limit, lock state, rider toggle and pump mode. PistonSettingsPart.sendConfig fills maxLength
 * with the piston's capacity and computes locked from the current block state.
 */
package com.ixtero.adjustablepistons.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OpenPistonConfigPayload(
        BlockPos pos,
        int length,
        int maxLength,
        int pushLimit,
        boolean locked,
        boolean riderEnabled,
        int pumpMode
) implements CustomPacketPayload {
    public static final Type<OpenPistonConfigPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "open_piston_config")
    );

    /**
     * Fields are written and read strictly in this order, and decoding goes by position. Adding,
     * removing or reordering a codec pair therefore needs the constructor argument order changed
     * to match. VAR_INT keeps small values short: a length of 12 takes one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenPistonConfigPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenPistonConfigPayload::pos,
            ByteBufCodecs.VAR_INT, OpenPistonConfigPayload::length,
            ByteBufCodecs.VAR_INT, OpenPistonConfigPayload::maxLength,
            ByteBufCodecs.VAR_INT, OpenPistonConfigPayload::pushLimit,
            ByteBufCodecs.BOOL, OpenPistonConfigPayload::locked,
            ByteBufCodecs.BOOL, OpenPistonConfigPayload::riderEnabled,
            ByteBufCodecs.VAR_INT, OpenPistonConfigPayload::pumpMode,
            OpenPistonConfigPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
