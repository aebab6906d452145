// Stand-in for Minecraft's EntityDataSerializer: the kind of a synced value; the stand-in client shares the server's objects.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    static <T> EntityDataSerializer<T> named(String name) {
        return new EntityDataSerializer<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
