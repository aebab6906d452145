package com.ixtero.adjustablepistons.client;

import com.ixtero.adjustablepistons.MovingPistonBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws a moving piston block entity as its block model, turned by its visual rotation about the
 * block's centre.
 */
public final class MovingPistonBlockRenderer extends EntityRenderer<MovingPistonBlockEntity, MovingPistonBlockRenderState> {
	public MovingPistonBlockRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public MovingPistonBlockRenderState createRenderState() {
		return new MovingPistonBlockRenderState();
	}

	@Override
	public void extractRenderState(MovingPistonBlockEntity entity, MovingPistonBlockRenderState state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		BlockState blockState = entity.blockState();
		// Air has no model; an empty render state makes submit draw nothing.
		if (blockState.isAir()) {
			state.blockModel.clear();
		} else {
			state.blockModel.setModel(Minecraft.getInstance().getModelManager().getBlockModel(blockState));
		}
		// Set even when the model is cleared; submit returns before reading it in that case.
		state.rotation.set(entity.visualRotation());
	}

	@Override
	public void submit(MovingPistonBlockRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		// Returns before pushPose, so an empty state leaves the pose stack untouched.
		if (state.blockModel.isEmpty()) return;
		poseStack.pushPose();
		// The entity stands at the block's lower corner, so the rotation is applied about the
		// block's centre: move there, turn, and move back.
		poseStack.translate(0.5D, 0.5D, 0.5D);
		poseStack.mulPose(state.rotation);
		poseStack.translate(-0.5D, -0.5D, -0.5D);
		state.blockModel.submit(poseStack, collector);
		// Balances pushPose so this entity's translation and rotation do not carry over to later
		// draws.
		poseStack.popPose();
	}
}
