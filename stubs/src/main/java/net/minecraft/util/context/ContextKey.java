// Stand-in for Minecraft's ContextKey: a typed key for loot parameters.
package net.minecraft.util.context;

public final class ContextKey<T> {
    private final String name;

    public ContextKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
