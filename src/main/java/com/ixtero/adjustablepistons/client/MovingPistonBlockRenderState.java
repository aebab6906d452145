/*
 * Per-frame render state for the moving piston block entity: the block model to draw and its
 * rotation, both final objects that can only be changed in place.
 */
package com.ixtero.adjustablepistons.client;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Quaternionf;

public final class MovingPistonBlockRenderState extends EntityRenderState {
	public final BlockModelRenderState blockModel = new BlockModelRenderState();
	public final Quaternionf rotation = new Quaternionf();
}
