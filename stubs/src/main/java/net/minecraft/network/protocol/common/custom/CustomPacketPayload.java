// Stand-in for Minecraft's CustomPacketPayload: a mod packet body identified by a typed id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id of a payload kind; equal ids mean the same kind. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }

    /** A payload type together with the codec that writes and reads its payloads. */
    record TypeAndCodec<B extends FriendlyByteBuf, T extends CustomPacketPayload>(Type<T> type, StreamCodec<? super B, T> codec) {
    }
}
