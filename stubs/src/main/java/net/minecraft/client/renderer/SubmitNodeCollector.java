// Stand-in for Minecraft's SubmitNodeCollector: takes what a frame would draw; the Recorder keeps it in plain lists.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4d;
import org.joml.Quaternionf;
import org.joml.Vector3d;

public interface SubmitNodeCollector {
    /** The outline of a shape, placed by the current pose; the last flag is kept as given. */
    void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int color, float lineWidth, boolean flag);

    /** One line between two world points; the flag is kept as given. */
    void submitLine(Vec3 from, Vec3 to, int color, float width, boolean flag);

    /** A block model (in block units, 0..1) placed, turned and moved by the current pose. */
    void submitBlockModel(PoseStack poseStack, BlockStateModel model);

    /** A submitted outline; the pose is relative to the camera, which was at camera. */
    record ShapeOutline(VoxelShape shape, RenderType renderType, Matrix4d pose, Vec3 camera, int color, float lineWidth, boolean flag) {
        public ShapeOutline {
            pose = new Matrix4d(pose);
        }

        @Override
        public Matrix4d pose() {
            return new Matrix4d(pose);
        }

        /** Where the shape's origin is, relative to the camera. */
        public Vec3 translation() {
            Vector3d translation = pose.getTranslation(new Vector3d());
            return new Vec3(translation.x, translation.y, translation.z);
        }

        /** Where the shape's origin is in the world. */
        public Vec3 worldPosition() {
            return translation().add(camera);
        }
    }

    /** A submitted line, in world coordinates. */
    record Line(Vec3 from, Vec3 to, int color, float width, boolean flag) {
    }

    /**
     * A submitted block model with the parts it gave and all their quads (null side, then each
     * side); the pose
     * is relative to the camera, which was at camera.
     */
    record SubmittedBlockModel(BlockStateModel model, Matrix4d pose, Vec3 camera, List<BlockStateModelPart> parts, List<BakedQuad> quads) {
        public SubmittedBlockModel {
            pose = new Matrix4d(pose);
            parts = List.copyOf(parts);
            quads = List.copyOf(quads);
        }

        @Override
        public Matrix4d pose() {
            return new Matrix4d(pose);
        }

        /** The rotation the pose applies. */
        public Quaternionf rotation() {
            return pose.getNormalizedRotation(new Quaternionf());
        }

        /** Where a point of the model (block units) lands in the world. */
        public Vec3 worldPosition(double x, double y, double z) {
            Vector3d point = pose.transformPosition(new Vector3d(x, y, z));
            return new Vec3(point.x + camera.x, point.y + camera.y, point.z + camera.z);
        }

        /** Where the middle of the model's block lands in the world. */
        public Vec3 worldCenter() {
            return worldPosition(0.5, 0.5, 0.5);
        }

        /** Every quad's four corners, in world coordinates. */    }

    /** Keeps everything submitted, in order, for the camera at the given position. */
    final class Recorder implements SubmitNodeCollector {
        private final Vec3 camera;
        private final List<ShapeOutline> outlines = new ArrayList<>();
        private final List<Line> lines = new ArrayList<>();
        private final List<SubmittedBlockModel> blockModels = new ArrayList<>();

        public Recorder(Vec3 camera) {
            this.camera = camera;
        }

        @Override
        public void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int color, float lineWidth, boolean flag) {
            outlines.add(new ShapeOutline(shape, renderType, poseStack.pose(), camera, color, lineWidth, flag));
        }

        @Override
        public void submitLine(Vec3 from, Vec3 to, int color, float width, boolean flag) {
            lines.add(new Line(from, to, color, width, flag));
        }

        /**
         * Asks the model for its parts with a fixed seed, and each part for all its quads: the
         * unculled ones (null side) and then those of each side, as nothing culls a moving block.
         */
        @Override
        public void submitBlockModel(PoseStack poseStack, BlockStateModel model) {
            List<BlockStateModelPart> parts = new ArrayList<>();
            // A fixed seed here; the game seeds from the block position, so random model variants
            // can differ.
            model.collectParts(RandomSource.create(42L), parts);
            List<BakedQuad> quads = new ArrayList<>();
            for (BlockStateModelPart part : parts) {
                addQuads(quads, part.getQuads(null));
                for (Direction side : Direction.values()) {
                    addQuads(quads, part.getQuads(side));
                }
            }
            blockModels.add(new SubmittedBlockModel(model, poseStack.pose(), camera, parts, quads));
        }

        private static void addQuads(List<BakedQuad> quads, List<BakedQuad> partQuads) {
            if (partQuads != null) {
                quads.addAll(partQuads);
            }
        }

        public Vec3 camera() {
            return camera;
        }

        public List<ShapeOutline> outlines() {
            return List.copyOf(outlines);
        }

        public List<Line> lines() {
            return List.copyOf(lines);
        }

        public List<SubmittedBlockModel> blockModels() {
            return List.copyOf(blockModels);
        }
    }
}
