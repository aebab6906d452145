// Stand-in for Minecraft's SyncedDataHolder: an owner of synced entity data.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
}
