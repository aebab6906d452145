// Stand-in for Minecraft's ChestBlockEntity, reduced to a custom name that is saved and loaded.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    private String customName = "";

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
        setChanged();
    }

    /**
     * Always writes CustomName as a string; Minecraft writes a text component, or nothing when
     * unnamed.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("CustomName", customName);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        customName = tag.getStringOr("CustomName", "");
    }
}
