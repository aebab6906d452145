// Stand-in for Minecraft's GameRenderer: the camera, and a client frame that keeps what would be drawn instead of drawing it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera;
    private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = new HashMap<>();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.mainCamera = new Camera(minecraft);
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    /**
     * Draws one frame. With a level and a player: (a) every entity whose type has a registered
     * renderer is extracted and submitted, its pose moved to the entity relative to the camera;
     * (b) LevelRenderEvents.COLLECT_SUBMITS runs; (c) the HUD layers are drawn in order. Then (d)
     * the open screen, if any, is drawn over the same GUI graphics.
     */
    public Frame render() {
        // The partial tick comes from a fixed DeltaTracker in this stub, whereas Minecraft's
        // render is handed the frame's DeltaTracker by its caller.
        DeltaTracker deltaTracker = DeltaTracker.ONE;
        float partialTick = deltaTracker.partialTick();
        boolean inWorld = minecraft.level != null && minecraft.player != null;
        Vec3 cameraPos = inWorld ? mainCamera.position() : Vec3.ZERO;
        SubmitNodeCollector.Recorder collector = new SubmitNodeCollector.Recorder(cameraPos);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.getGuiWidth(), minecraft.getGuiHeight());
        List<EntityRenderState> entityStates = new ArrayList<>();

        if (inWorld) {
            LevelRenderState levelState = new LevelRenderState();
            CameraRenderState cameraState = new CameraRenderState();
            cameraState.pos = cameraPos;
            levelState.cameraRenderState = cameraState;
            PoseStack poseStack = new PoseStack();

            // Every entity with a renderer is submitted here, with no frustum or distance culling
            // as Minecraft applies.
            for (Entity entity : minecraft.level.getAllEntities()) {
                EntityRenderer<?, ?> renderer = rendererFor(entity.getType());
                if (renderer != null) {
                    entityStates.add(submitEntity(renderer, entity, partialTick, poseStack, collector, cameraState));
                }
            }

            LevelRenderContext context = new Context(this, levelState, poseStack, collector);
            LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);

            HudElementRegistry.extractAll(graphics, deltaTracker);
        }

        if (minecraft.screen != null) {
            // The screen always gets mouse position 0,0 in this stub, unlike Minecraft, which
            // passes the cursor position.
            minecraft.screen.extractRenderState(graphics, 0, 0, partialTick);
        }
        // Returns what was submitted instead of drawing it, whereas Minecraft's render returns
        // nothing and draws to the window.
        return new Frame(collector, List.copyOf(entityStates), graphics);
    }

    private EntityRenderer<?, ?> rendererFor(EntityType<?> type) {
        EntityRenderer<?, ?> renderer = entityRenderers.get(type);
        if (renderer == null) {
            EntityRendererProvider<?> provider = EntityRendererRegistry.providerFor(type);
            if (provider == null) {
                return null;
            }
            renderer = provider.create(new EntityRendererProvider.Context());
            entityRenderers.put(type, renderer);
        }
        return renderer;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Entity, S extends EntityRenderState> S submitEntity(EntityRenderer<E, S> renderer, Entity entity,
            float partialTick, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        S state = renderer.createRenderState();
        renderer.extractRenderState((E) entity, state, partialTick);
        poseStack.pushPose();
        poseStack.translate(state.x - camera.pos.x, state.y - camera.pos.y, state.z - camera.pos.z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
        return state;
    }

    private record Context(GameRenderer gameRenderer, LevelRenderState levelState, PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector) implements LevelRenderContext {
    }

    /** What one frame would have drawn. */
    public record Frame(SubmitNodeCollector.Recorder collector, List<EntityRenderState> entityStates, GuiGraphicsExtractor gui) {
        /** Outlines submitted, in order. */
        public List<SubmitNodeCollector.ShapeOutline> outlines() {
            return collector.outlines();
        }

        /** Lines submitted (gizmo lines), in order, in world coordinates. */
        public List<SubmitNodeCollector.Line> gizmoLines() {
            return collector.lines();
        }

        /** Block models submitted, in order. */
        public List<SubmitNodeCollector.SubmittedBlockModel> blockModels() {
            return collector.blockModels();
        }
    }
}
