/*
 * Hooks block model baking so that each block state accepted by CustomStickyPistonModel.supports
 * gets the model that CustomStickyPistonModel.create builds from that state, the baker and the
 * baked model. Every other state keeps its baked model.
 */
package com.ixtero.adjustablepistons.client.parts;

import com.ixtero.adjustablepistons.client.CustomStickyPistonModel;
import com.ixtero.adjustablepistons.hub.ModPart;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;

public final class EchoPistonModelPart implements ModPart {
    @Override
    public String id() {
        return "echo-piston-model";
    }

    @Override
    public void initialize() {
        // The modifier's return value replaces the baked model for that state, which is why the
        // unsupported branch must return model itself.
        ModelLoadingPlugin.register(context -> context.modifyBlockModelAfterBake()
                .register((model, bakingContext) -> {
                    if (CustomStickyPistonModel.supports(bakingContext.state())) {
                        return CustomStickyPistonModel.create(bakingContext.state(), bakingContext.baker(), model);
                    }

                    return model;
                }));
    }
}
