// Stand-in for Fabric API's ModelLoadingPlugin: mods hook into model baking; the plugins run again on every bake.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ModelLoadingPlugin {
    /** Called once per model bake, with a fresh context. */
    void initialize(Context pluginContext);

    /** Adds a plugin; it takes part in every bake from the next one on. */
    static void register(ModelLoadingPlugin plugin) {
        ModelModifier.addPlugin(plugin);
    }

    interface Context {
        /** Modifiers applied to each block state's model after it was baked. */
        Event<ModelModifier.AfterBakeBlock> modifyBlockModelAfterBake();
    }
}
