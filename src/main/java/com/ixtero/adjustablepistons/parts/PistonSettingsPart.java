/*
 * Lets players read and change adjustable piston settings on the server. Using the configurator
 * item on an adjustable piston sends the stored settings in an OpenPistonConfigPayload.
 * SetPistonConfigPayload from the screen and AdjustPistonPayload from a scroll both pass
 * canConfigure and then applySettings, which clamps values, checks the lock and writes the
 * per-level data stores. QueryPistonLengthPayload is answered with the length and a render packet.
 * Each receiver moves its work onto the server thread with execute before it reads world state.
 */
package com.ixtero.adjustablepistons.parts;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.LongPistonController;
import com.ixtero.adjustablepistons.PistonCapacityData;
import com.ixtero.adjustablepistons.PistonLengthData;
import com.ixtero.adjustablepistons.PistonModeData;
import com.ixtero.adjustablepistons.PistonPumpData;
import com.ixtero.adjustablepistons.PistonPushLimitData;
import com.ixtero.adjustablepistons.hub.ModPart;
import com.ixtero.adjustablepistons.net.AdjustPistonPayload;
import com.ixtero.adjustablepistons.net.LongPistonRenderPayload;
import com.ixtero.adjustablepistons.net.OpenPistonConfigPayload;
import com.ixtero.adjustablepistons.net.PistonLengthPayload;
import com.ixtero.adjustablepistons.net.QueryPistonLengthPayload;
import com.ixtero.adjustablepistons.net.RiderMotionPayload;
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
        // Each failed check returns PASS, which leaves the click to vanilla handling and to other
        // callbacks.
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            BlockPos pos = hitResult.getBlockPos();
            BlockState state = level.getBlockState(pos);

            if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
                return InteractionResult.PASS;
            }

            if (!player.getItemInHand(hand).is(EmberAdjustablePistons.PISTON_CONFIGURATOR)) {
                return InteractionResult.PASS;
            }

            // The client passes and does nothing. Only the server opens the menu, which is where
            // player and level can be cast to their server types.
            if (level.isClientSide()) {
                return InteractionResult.PASS;
            }

            // SUCCESS only when openMenu actually sent the config. A piston 8 or more blocks away
            // falls through as PASS.
            return openMenu((ServerPlayer) player, (ServerLevel) level, pos) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        });

        // Every payload type is registered with its codec for its direction. Serverbound types
        // come from clients, and clientbound types are sent to them.
        PayloadTypeRegistry.serverboundPlay().register(QueryPistonLengthPayload.TYPE, QueryPistonLengthPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetPistonConfigPayload.TYPE, SetPistonConfigPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AdjustPistonPayload.TYPE, AdjustPistonPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LongPistonRenderPayload.TYPE, LongPistonRenderPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RiderMotionPayload.TYPE, RiderMotionPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PistonLengthPayload.TYPE, PistonLengthPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenPistonConfigPayload.TYPE, OpenPistonConfigPayload.STREAM_CODEC);

        // The screen's values are checked again here: distance and block type in canConfigure,
        // then clamping and the lock in applySettings.
        ServerPlayNetworking.registerGlobalReceiver(SetPistonConfigPayload.TYPE, (payload, context) -> {
            context.server().execute(() -> {
                ServerLevel level = context.player().level();

                if (!canConfigure(context.player(), level, payload.pos())) {
                    return;
                }

                applySettings(context.player(), level, payload.pos(), payload.length(), payload.pushLimit(), payload.riderEnabled(), payload.pumpMode());
            });
        });

        // A scroll changes the stored length by the delta and keeps every other setting as stored,
        // so the capacity clamp and the lock apply as they do for the screen.
        ServerPlayNetworking.registerGlobalReceiver(AdjustPistonPayload.TYPE, (payload, context) -> {
            context.server().execute(() -> {
                ServerLevel level = context.player().level();
                BlockPos pos = payload.pos();

                if (!canConfigure(context.player(), level, pos)) {
                    return;
                }

                // The stored push limit is read with the current capacity, the same way sendConfig
                // and applySettings read it.
                int capacity = PistonCapacityData.get(level).getLimit(pos);
                // Example: a stored length of 5 and a delta of -2 requests 3. A request outside
                // the valid range is left to clampLength inside applySettings.
                applySettings(context.player(), level, pos,
                        PistonLengthData.get(level).getLength(pos) + payload.delta(),
                        PistonPushLimitData.get(level).getLimit(pos, capacity),
                        PistonModeData.get(level).isRiderEnabled(pos),
                        PistonPumpData.get(level).getMode(pos));
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(QueryPistonLengthPayload.TYPE, (payload, context) -> {
            context.server().execute(() -> {
                ServerLevel level = context.player().level();
                BlockPos pos = payload.pos();

                // Requests more than 8 blocks away, or aimed at a block that is not an adjustable
                // piston, get no reply.
                if (!pos.closerToCenterThan(context.player().position(), 8.0)) {
                    return;
                }

                BlockState state = level.getBlockState(pos);

                if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
                    return;
                }

                int length = PistonLengthData.get(level).getLength(pos);
                int capacity = PistonCapacityData.get(level).getLimit(pos);

                // Sends two replies: the length and capacity for the client cache, and a render
                // packet with the length and whether the piston is extended.
                ServerPlayNetworking.send(context.player(), new PistonLengthPayload(pos, length, capacity));
                ServerPlayNetworking.send(
                        context.player(),
                        new LongPistonRenderPayload(pos, length, EmberAdjustablePistons.isExtended(state))
                );
            });
        });
    }

    /**
     * Returns true only when the config packet was sent: the block must still be an adjustable piston
     * within 8 blocks.
     */
    public static boolean openMenu(ServerPlayer player, ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);

        if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
            return false;
        }

        if (!pos.closerToCenterThan(player.position(), 8.0)) {
            return false;
        }

        // The state read above is passed on, so the lock is computed for the same block state that
        // was just checked.
        sendConfig(player, level, pos, state);
        return true;
    }

    /**
     * Rider and pump settings are saved before the lock check, so they persist even when a locked
     * piston rejects the rest. Length and push limit are written only when the piston is unlocked,
     * or when neither value changes.
     */
    private static void applySettings(ServerPlayer player, ServerLevel level, BlockPos pos, int requestedLength, int requestedPushLimit, boolean riderEnabled, int pumpMode) {
        BlockState state = level.getBlockState(pos);

        if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
            return;
        }

        PistonLengthData lengthData = PistonLengthData.get(level);
        int oldLength = lengthData.getLength(pos);
        int capacity = PistonCapacityData.get(level).getLimit(pos);
        int oldPushLimit = PistonPushLimitData.get(level).getLimit(pos, capacity);

        PistonModeData.get(level).setRiderEnabled(pos, riderEnabled);
        PistonPumpData.get(level).setMode(pos, pumpMode);

        // The lock is evaluated with the old length, before any store is changed.
        boolean locked = LongPistonController.isLengthChangeLocked(level, pos, state, oldLength);
        int newLength = EmberAdjustablePistons.clampLength(requestedLength, capacity);
        // Example with capacity 12: a request of 0 becomes 1, 20 becomes 12, and 7 stays 7. The
        // max is applied last, so the result is 1 even when capacity is below 1.
        int newPushLimit = Math.max(1, Math.min(capacity, requestedPushLimit));

        // A locked piston still accepts a request that leaves length and push limit as they were,
        // such as a rider toggle on its own.
        if (locked && (newLength != oldLength || newPushLimit != oldPushLimit)) {
            player.sendSystemMessage(
                    Component.literal("Retract piston before changing length or push limit. Feature toggles were saved."),
                    true
            );
            // Resending the full config makes an open screen for this position show the stored
            // values again, because the client receiver updates a screen that is already open.
            sendConfig(player, level, pos, state);
            return;
        }

        // Both stores are written before LongPistonController is notified, and the controller
        // receives the old and new lengths.
        lengthData.setLength(pos, newLength, capacity);
        PistonPushLimitData.get(level).setLimit(pos, newPushLimit, capacity);
        LongPistonController.onLengthChanged(level, pos, state, oldLength, newLength);

        // Only the length packet goes back. The client's receiver for it updates
        // ClientPistonLengths but not an open screen.
        ServerPlayNetworking.send(player, new PistonLengthPayload(pos, newLength, capacity));
    }

    /**
     * Reads every setting from its store, adds the current lock state, and sends the capacity in
     * the maxLength slot.
     */
    private static void sendConfig(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        int length = PistonLengthData.get(level).getLength(pos);
        int capacity = PistonCapacityData.get(level).getLimit(pos);
        int pushLimit = PistonPushLimitData.get(level).getLimit(pos, capacity);
        boolean locked = LongPistonController.isLengthChangeLocked(level, pos, state, length);
        boolean riderEnabled = PistonModeData.get(level).isRiderEnabled(pos);
        int pumpMode = PistonPumpData.get(level).getMode(pos);

        ServerPlayNetworking.send(
                player,
                new OpenPistonConfigPayload(pos, length, capacity, pushLimit, locked, riderEnabled, pumpMode)
        );
    }

    /**
     * The distance test is strict: closerToCenterThan compares the squared distance to the block's
     * center against 8 squared. applySettings checks the block type again.
     */
    private static boolean canConfigure(ServerPlayer player, ServerLevel level, BlockPos pos) {
        return pos.closerToCenterThan(player.position(), 8.0)
                && EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(pos));
    }
}
