/*
 * Payload of three doubles, x, y and z, under the rider_motion id. PistonSettingsPart registers it
 * as clientbound, so only the server sends it.
 */
package com.ixtero.adjustablepistons.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RiderMotionPayload(double x, double y, double z) implements CustomPacketPayload {
    public static final Type<RiderMotionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "rider_motion")
    );

    /**
     * Each component is a full 8-byte double, so the body is always 24 bytes and no precision is
     * lost. Order is x, y, z for both encoding and decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RiderMotionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, RiderMotionPayload::x,
            ByteBufCodecs.DOUBLE, RiderMotionPayload::y,
            ByteBufCodecs.DOUBLE, RiderMotionPayload::z,
            RiderMotionPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
