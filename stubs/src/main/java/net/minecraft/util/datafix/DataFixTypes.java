// Stand-in for Minecraft's DataFixTypes: names the kind of saved data (no data fixing happens here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
