/*
 * Handles adjustable-piston configuration on the server. A block-use hook opens the menu when the
 * configurator is used on an adjustable piston, and network receivers answer length queries and
 * apply length changes. Opening the menu sends the stored length and lock state. A set request
 * passes range, block and held-item checks, then the lock check, and is then clamped, stored and
 * reported to the piston controller. Every path reads lengths from the level's PistonLengthData,
 * and the set path also writes them.
 */
package com.ixtero.adjustablepistons.parts;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.LongPistonController;
import com.ixtero.adjustablepistons.PistonLengthData;
import com.ixtero.adjustablepistons.hub.ModPart;
import com.ixtero.adjustablepistons.net.LongPistonRenderPayload;
import com.ixtero.adjustablepistons.net.OpenPistonConfigPayload;
import com.ixtero.adjustablepistons.net.PistonLengthPayload;
import com.ixtero.adjustablepistons.net.QueryPistonLengthPayload;
import com.ixtero.adjustablepistons.net.SetPistonConfigPayload;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;

public final class PistonSettingsPart implements ModPart {
    @Override
    public String id() {
        return "piston-settings";
    }

    @Override
    public void initialize() {
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            BlockPos pos = hitResult.getBlockPos();
            BlockState state = level.getBlockState(pos);
            if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
                return InteractionResult.PASS;
            }
            if (!player.getItemInHand(hand).is(EmberAdjustablePistons.PISTON_CONFIGURATOR)) {
                return InteractionResult.PASS;
            }
            // The client always passes here, leaving the decision to the server. On the server, a
            // true openMenu result ends the use with SUCCESS; otherwise normal handling continues.
            if (level.isClientSide()) {
                return InteractionResult.PASS;
            }
            return openMenu((ServerPlayer) player, (ServerLevel) level, pos)
                    ? InteractionResult.SUCCESS
                    : InteractionResult.PASS;
        });
        // Each payload type is registered with its codec before it can be sent or received. Query
        // and set go client to server; the other three go server to client.
        PayloadTypeRegistry.serverboundPlay().register(QueryPistonLengthPayload.TYPE, QueryPistonLengthPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetPistonConfigPayload.TYPE, SetPistonConfigPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LongPistonRenderPayload.TYPE, LongPistonRenderPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PistonLengthPayload.TYPE, PistonLengthPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenPistonConfigPayload.TYPE, OpenPistonConfigPayload.STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(SetPistonConfigPayload.TYPE, (payload, context) ->
                context.server().execute(() -> {
                    ServerLevel level = context.player().level();
                    if (!canConfigure(context.player(), level, payload.pos())) {
                        return;
                    }
                    applyLength(context.player(), level, payload.pos(), payload.length());
                })
        );
        ServerPlayNetworking.registerGlobalReceiver(QueryPistonLengthPayload.TYPE, (payload, context) ->
                context.server().execute(() -> {
                    ServerLevel level = context.player().level();
                    BlockPos pos = payload.pos();
                    // closerToCenterThan is a strict test against the block centre, so a player
                    // exactly 8 blocks away is refused. Out-of-range or non-piston queries get no
                    // reply.
                    if (!pos.closerToCenterThan(context.player().position(), 8.0)) {
                        return;
                    }

                    BlockState state = level.getBlockState(pos);
                    if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
                        return;
                    }

                    int length = PistonLengthData.get(level).getLength(pos);
                    ServerPlayNetworking.send(context.player(), new PistonLengthPayload(pos, length, EmberAdjustablePistons.MAX_LENGTH));
                    // The render flag is true only for a length above 1 on an extended piston:
                    // length 3 extended gives true, while length 1 extended gives false.
                    ServerPlayNetworking.send(context.player(), new LongPistonRenderPayload(pos, length, length > 1 && EmberAdjustablePistons.isExtended(state)));
                })
        );
    }

    /**
     * Returns false when the block is not an adjustable piston or is 8 or more blocks away, letting
     * the use event pass.
     */
    public static boolean openMenu(ServerPlayer player, ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!EmberAdjustablePistons.isAdjustablePiston(state) || !pos.closerToCenterThan(player.position(), 8.0)) {
            return false;
        }

        int length = PistonLengthData.get(level).getLength(pos);
        sendConfig(player, level, pos, state, length);
        return true;
    }

    private static void applyLength(ServerPlayer player, ServerLevel level, BlockPos pos, int requestedLength) {
        BlockState state = level.getBlockState(pos);
        if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
            return;
        }

        PistonLengthData data = PistonLengthData.get(level);
        int oldLength = data.getLength(pos);
        // The lock test uses the stored length, not the requested one. When the change is locked,
        // an action-bar message is shown and the old length is sent back, so the client receives
        // the unchanged value.
        if (LongPistonController.isLengthChangeLocked(level, pos, state, oldLength)) {
            player.sendSystemMessage(Component.literal("Retract piston before changing its length."), true);
            ServerPlayNetworking.send(player, new PistonLengthPayload(pos, oldLength, EmberAdjustablePistons.MAX_LENGTH));
            return;
        }

        // The requested value goes through clampLength before being stored. The controller is
        // given both the old and the new length after the new one is saved.
        int newLength = EmberAdjustablePistons.clampLength(requestedLength);
        data.setLength(pos, newLength);
        LongPistonController.onLengthChanged(level, pos, state, oldLength, newLength);
        ServerPlayNetworking.send(player, new PistonLengthPayload(pos, newLength, EmberAdjustablePistons.MAX_LENGTH));
    }

    private static void sendConfig(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state, int length) {
        // The locked flag comes from the same check that applyLength uses, so the client learns in
        // advance whether a change would be refused.
        boolean locked = LongPistonController.isLengthChangeLocked(level, pos, state, length);
        ServerPlayNetworking.send(player, new OpenPistonConfigPayload(pos, length, locked));
    }

    /**
     * The configurator is accepted in either hand, since the set payload carries no hand. Distance
     * uses the same strict 8-block test as opening the menu.
     */
    private static boolean canConfigure(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (!pos.closerToCenterThan(player.position(), 8.0)) {
            return false;
        }
        if (!EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(pos))) {
            return false;
        }
        return player.getMainHandItem().is(EmberAdjustablePistons.PISTON_CONFIGURATOR)
                || player.getOffhandItem().is(EmberAdjustablePistons.PISTON_CONFIGURATOR);
    }
}
