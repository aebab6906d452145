// Stand-in for Fabric API's ModelModifier: the model-changing callbacks, and the stand-in's plugin list that feeds them.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.world.level.block.state.BlockState;

public final class ModelModifier {
    private static final List<ModelLoadingPlugin> PLUGINS = new CopyOnWriteArrayList<>();

    private ModelModifier() {
    }

    static void addPlugin(ModelLoadingPlugin plugin) {
        PLUGINS.add(Objects.requireNonNull(plugin, "plugin"));
    }

    /**
     * For the bake driver (stand-in only): runs every registered plugin's initialize, in
     * registration order, against a fresh context, and returns the chain of the after-bake block
     * modifiers they registered. The chain calls each modifier in turn, handing it the previous
     * one's result; with no modifiers it returns the model unchanged.
     */
    public static AfterBakeBlock initializePlugins() {
        Event<AfterBakeBlock> afterBakeBlock = EventFactory.createArrayBacked(AfterBakeBlock.class,
                modifiers -> (model, context) -> {
                    BlockStateModel current = model;
                    for (AfterBakeBlock modifier : modifiers) {
                        current = modifier.modifyModelAfterBake(current, context);
                    }
                    return current;
                });
        ModelLoadingPlugin.Context pluginContext = () -> afterBakeBlock;
        for (ModelLoadingPlugin plugin : PLUGINS) {
            plugin.initialize(pluginContext);
        }
        return (model, context) -> afterBakeBlock.invoker().modifyModelAfterBake(model, context);
    }

    @FunctionalInterface
    public interface AfterBakeBlock {
        /** Returns the model to use for the state: the given one, or a replacement. */
        BlockStateModel modifyModelAfterBake(BlockStateModel model, Context context);

        interface Context {
            BlockState state();

            ModelBaker baker();
        }
    }
}
