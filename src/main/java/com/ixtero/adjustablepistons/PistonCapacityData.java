/*
 * Keeps per-level saved data holding raised push limits for adjustable pistons, keyed by packed
 * block position. Any position without an entry reads as DEFAULT_PUSH_LIMIT, and every stored
 * value is clamped between DEFAULT_PUSH_LIMIT and UPGRADED_PUSH_LIMIT and kept only when it
 * exceeds the default, both on load and in setLimit. removeMissingPistons prunes entries whose
 * block is no longer an adjustable piston. Static helpers detect and apply the high capacity
 * enchantment on an item stack.
 */
package com.ixtero.adjustablepistons;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PistonCapacityData extends SavedData
{
    /**
     * On disk each key is the decimal form of the packed position and each value is the limit.
     */
    private static final Codec<PistonCapacityData> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT)
            .xmap(PistonCapacityData::fromSerialized, PistonCapacityData::toSerialized);
    private static final SavedDataType<PistonCapacityData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "piston_capacities"),
            PistonCapacityData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Each value is above DEFAULT_PUSH_LIMIT and at most UPGRADED_PUSH_LIMIT; default limits are
     * never stored.
     */
    private final Map<Long, Integer> capacities = new HashMap<>();

    public static PistonCapacityData get(ServerLevel level)
    {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static PistonCapacityData fromSerialized(Map<String, Integer> serialized)
    {
        PistonCapacityData data = new PistonCapacityData();

        for (Map.Entry<String, Integer> entry : serialized.entrySet())
        {
            try
            {
                // Clamping happens before the check, so a stored value below the default ends at
                // the default and is dropped, while one above the upgraded cap is kept as the cap.
                // A key that is not a valid long skips only that entry.
                int capacity = clamp(entry.getValue());
                if (capacity > EmberAdjustablePistons.DEFAULT_PUSH_LIMIT)
                {
                    data.capacities.put(Long.parseLong(entry.getKey()), capacity);
                }
            }
            catch (NumberFormatException ignored)
            {
            }
        }

        return data;
    }

    private Map<String, Integer> toSerialized()
    {
        Map<String, Integer> serialized = new HashMap<>();
        this.capacities.forEach((pos, capacity) -> serialized.put(Long.toString(pos), capacity));
        return serialized;
    }

    public int getLimit(BlockPos pistonPos)
    {
        // A missing entry yields the default, which is why default values need no entry.
        return this.capacities.getOrDefault(pistonPos.asLong(), EmberAdjustablePistons.DEFAULT_PUSH_LIMIT);
    }

    /**
     * Setting any value at or under the default removes the entry, so the piston reads as default
     * afterward; the data is marked dirty even when nothing changed.
     */
    public void setLimit(BlockPos pistonPos, int limit)
    {
        int clamped = clamp(limit);
        if (clamped <= EmberAdjustablePistons.DEFAULT_PUSH_LIMIT)
        {
            this.capacities.remove(pistonPos.asLong());
        }
        else
        {
            this.capacities.put(pistonPos.asLong(), clamped);
        }
        this.setDirty();
    }

    /**
     * Drops limits at positions that no longer hold an adjustable piston, marking dirty only when
     * something was removed.
     */
    public void removeMissingPistons(ServerLevel level)
    {
        // Removing through the iterator lets entries be dropped during the loop without a
        // ConcurrentModificationException.
        Iterator<Long> iterator = this.capacities.keySet().iterator();
        boolean changed = false;

        while (iterator.hasNext())
        {
            BlockPos pistonPos = BlockPos.of(iterator.next());
            if (!EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(pistonPos)))
            {
                iterator.remove();
                changed = true;
            }
        }

        if (changed)
        {
            this.setDirty();
        }
    }

    /**
     * A stack with no enchantments component is read as having none, and the high capacity
     * enchantment at any level counts as upgraded.
     */
    public static boolean isUpgraded(ItemStack stack)
    {
        ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (Holder<Enchantment> enchantment : enchantments.keySet())
        {
            if (enchantment.is(EmberAdjustablePistons.HIGH_CAPACITY_ENCHANTMENT_KEY))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * getOrThrow throws if the enchantment is not in this level's registry; setting it to level 1
     * replaces any level the stack already had.
     */
    public static void applyUpgrade(ServerLevel level, ItemStack stack)
    {
        Holder<Enchantment> enchantment = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(EmberAdjustablePistons.HIGH_CAPACITY_ENCHANTMENT_KEY);
        EnchantmentHelper.updateEnchantments(stack, mutable -> mutable.set(enchantment, 1));
    }

    /**
     * Limits below DEFAULT_PUSH_LIMIT rise to it and limits above UPGRADED_PUSH_LIMIT fall to it;
     * values in between pass unchanged.
     */
    private static int clamp(int limit)
    {
        return Math.max(EmberAdjustablePistons.DEFAULT_PUSH_LIMIT, Math.min(EmberAdjustablePistons.UPGRADED_PUSH_LIMIT, limit));
    }
}
