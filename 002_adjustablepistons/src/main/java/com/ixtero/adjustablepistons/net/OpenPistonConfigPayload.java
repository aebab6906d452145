/*
 * Carries an adjustable piston's position, its stored length and whether length changes are
 * locked, sent from server to client when the configuration menu is opened.
 */
package com.ixtero.adjustablepistons.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OpenPistonConfigPayload(BlockPos pos, int length, boolean locked) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<OpenPistonConfigPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "open_piston_config")
    );

    /**
     * Fields are written in a fixed order: position, then length as a variable-length int, then
     * the locked flag. Both sides read them in this order, so reordering the entries breaks
     * decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenPistonConfigPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            OpenPistonConfigPayload::pos,
            ByteBufCodecs.VAR_INT,
            OpenPistonConfigPayload::length,
            ByteBufCodecs.BOOL,
            OpenPistonConfigPayload::locked,
            OpenPistonConfigPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
