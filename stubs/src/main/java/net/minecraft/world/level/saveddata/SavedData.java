// Stand-in for Minecraft's SavedData: per-world data with a dirty flag telling storage it needs saving.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public SavedData() {
    }

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
