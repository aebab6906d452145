/*
 * Sticky piston (the true passed to super) whose dropped item and pick-block item carry an
 * upgrade. The upgrade applies when the level's PistonCapacityData records a limit above
 * DEFAULT_PUSH_LIMIT at the piston's position. Both overrides build the plain stack first and then
 * pass it to PistonCapacityData.applyUpgrade.
 */
package com.ixtero.adjustablepistons;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class AdjustableStickyPistonBlock extends PistonBaseBlock {
    public AdjustableStickyPistonBlock(final BlockBehaviour.Properties properties) {
        super(true, properties);
    }

    @Override
    protected List<ItemStack> getDrops(final BlockState state, final LootParams.Builder params) {
        final List<ItemStack> drops = new ArrayList<>(super.getDrops(state, params));
        // Without an ORIGIN parameter no position is known, so the drops stay plain.
        // BlockPos.containing floors the coordinates, so (10.5, 64.5, -3.5) maps to (10, 64, -4).
        final Vec3 origin = params.getOptionalParameter(LootContextParams.ORIGIN);
        final ServerLevel level = params.getLevel();
        if (origin != null && PistonCapacityData.get(level).getLimit(BlockPos.containing(origin)) > EmberAdjustablePistons.DEFAULT_PUSH_LIMIT) {
            for (final ItemStack stack : drops) {
                // Only the piston's own item is upgraded; any other loot-table drops are left as
                // they are.
                if (stack.is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON_ITEM)) {
                    PistonCapacityData.applyUpgrade(level, stack);
                }
            }
        }
        return drops;
    }

    @Override
    protected ItemStack getCloneItemStack(final LevelReader level, final BlockPos pos, final BlockState state, final boolean includeData) {
        final ItemStack stack = new ItemStack(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON_ITEM);
        // On the client the level is not a ServerLevel, so the plain item is returned there.
        if (level instanceof final ServerLevel serverLevel && PistonCapacityData.get(serverLevel).getLimit(pos) > EmberAdjustablePistons.DEFAULT_PUSH_LIMIT) {
            PistonCapacityData.applyUpgrade(serverLevel, stack);
        }
        return stack;
    }
}
