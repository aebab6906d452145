// Stand-in for Minecraft's StringRepresentable: a value with a lower-case name used in block states.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
