/*
 * Client request to apply settings to the piston at pos: length, push limit, rider toggle and pump
 * mode. It has no capacity or lock field. The server reads those from its own data and clamps
 * length and push limit itself in PistonSettingsPart.applySettings, so out-of-range values sent
 * here are not trusted as they are.
 */
package com.ixtero.adjustablepistons.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SetPistonConfigPayload(BlockPos pos, int length, int pushLimit, boolean riderEnabled, int pumpMode) implements CustomPacketPayload {
    public static final Type<SetPistonConfigPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "set_piston_config")
    );

    /**
     * Encoded in declaration order. A negative VAR_INT takes five bytes, while values from 0 to
     * 127 take one.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetPistonConfigPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SetPistonConfigPayload::pos,
            ByteBufCodecs.VAR_INT, SetPistonConfigPayload::length,
            ByteBufCodecs.VAR_INT, SetPistonConfigPayload::pushLimit,
            ByteBufCodecs.BOOL, SetPistonConfigPayload::riderEnabled,
            ByteBufCodecs.VAR_INT, SetPistonConfigPayload::pumpMode,
            SetPistonConfigPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
