/*
 * Network payload carrying a block position with a length and a maximum length, plus the type
 * identifier and stream codec used to send it.
 */
package com.ixtero.adjustablepistons.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PistonLengthPayload(BlockPos pos, int length, int maxLength) implements CustomPacketPayload {
    /**
     * Both sides must register this same namespace and path so the payload is matched to its
     * codec.
     */
    public static final Type<PistonLengthPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "piston_length"));

    /**
     * Fields are written in the order pos, length, maxLength and read back in that order.
     * Reordering them breaks decoding on the other side. VAR_INT stores small values like 5 in one
     * byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PistonLengthPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,
                    PistonLengthPayload::pos,
                    ByteBufCodecs.VAR_INT,
                    PistonLengthPayload::length,
                    ByteBufCodecs.VAR_INT,
                    PistonLengthPayload::maxLength,
                    PistonLengthPayload::new
            );

    /**
     * Returns the shared TYPE constant so the network layer can find this payload's codec.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
