// Stand-in for Fabric API's LevelRenderEvents: the moment in each frame when mods submit their own level geometry.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
    /** Runs once per frame, after the entities, in registration order. */
    public static final Event<CollectSubmits> COLLECT_SUBMITS = EventFactory.createArrayBacked(CollectSubmits.class, listeners -> context -> {
        for (CollectSubmits listener : listeners) {
            listener.collectSubmits(context);
        }
    });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
