/*
 * Registers a model loading plugin that runs after each block model is baked. For any adjustable
 * sticky piston state it returns a model built by CustomStickyPistonModel from that state, the
 * baker and the baked model. Every other block keeps its model unchanged.
 */
package com.ixtero.adjustablepistons.client.parts;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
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
		ModelLoadingPlugin.register(pluginContext -> pluginContext.modifyBlockModelAfterBake().register((model, modelContext) -> {
			if (modelContext.state().is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON)) {
				return CustomStickyPistonModel.create(
						modelContext.state(),
						modelContext.baker(),
						model);
			}

			return model;
		}));
	}
}
