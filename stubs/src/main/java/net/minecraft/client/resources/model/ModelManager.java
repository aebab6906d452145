// Stand-in for Minecraft's ModelManager: bakes a model for every block state and lets the model loading plugins replace it.
package net.minecraft.client.resources.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.mojang.math.Quadrant;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.MaterialBaker;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The block models of the client. A bake builds a fresh atlas (MaterialBaker), runs every
 * registered model loading plugin against a fresh context, and then, for every state of every
 * registered block, bakes a plain model (a unit cube with one quad per side, each culled by its
 * side, all with the missing texture; blockstate files are not read) and passes it through the
 * plugins' after-bake modifiers. The result of the chain is the state's model.
 */
public class ModelManager {
    private static final Vector3fc CUBE_FROM = new Vector3f(0.0F, 0.0F, 0.0F);
    private static final Vector3fc CUBE_TO = new Vector3f(16.0F, 16.0F, 16.0F);

    private Bake bake;

    /** Bakes the models of all block states again, dropping those of an earlier bake. */
    public synchronized void bakeAll() {
        Bake next = new Bake(new MaterialBaker(), ModelModifier.initializePlugins());
        for (Block block : BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                next.models.put(state, next.bake(state));
            }
        }
        this.bake = next;
    }

    /**
     * The model of the state. Bakes everything first if no bake ran yet; a state the last bake
     * did not reach (its block was not registered then) is baked now with that bake's modifiers.
     */
    public synchronized BlockStateModel getBlockModel(BlockState state) {
        Objects.requireNonNull(state, "state");
        if (bake == null) {
            bakeAll();
        }
        BlockStateModel model = bake.models.get(state);
        if (model == null) {
            model = bake.bake(state);
            bake.models.put(state, model);
        }
        return model;
    }

    /** One bake: its atlas, its modifier chain and the models it produced. */
    private static final class Bake implements ModelBaker {
        private final MaterialBaker materials;
        private final ModelModifier.AfterBakeBlock afterBake;
        private final Map<BlockState, BlockStateModel> models = new IdentityHashMap<>();

        Bake(MaterialBaker materials, ModelModifier.AfterBakeBlock afterBake) {
            this.materials = materials;
            this.afterBake = afterBake;
        }

        @Override
        public MaterialBaker materials() {
            return materials;
        }

        BlockStateModel bake(BlockState state) {
            BlockStateModel plain = bakeCube(materials.missing());
            BlockStateModel result = afterBake.modifyModelAfterBake(plain, new AfterBakeContext(state, this));
            return Objects.requireNonNull(result, () -> "An after-bake model modifier returned null for " + state);
        }
    }

    private record AfterBakeContext(BlockState state, ModelBaker baker) implements ModelModifier.AfterBakeBlock.Context {
    }

    private static BlockStateModel bakeCube(Material.Baked material) {
        TextureAtlasSprite sprite = material.sprite();
        BakedQuad.MaterialInfo info = BakedQuad.MaterialInfo.of(
                material, sprite.contents().transparency(), -1, true, 0);
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            CuboidFace face = new CuboidFace(side, new CuboidFace.UVs(0.0F, 0.0F, 16.0F, 16.0F), Quadrant.R0);
            culled.put(face.cullForDirection(), List.of(bakeFace(side, face, sprite, info)));
        }
        return new PlainModel(new PlainPart(culled, material, info.flags()));
    }

    private static BakedQuad bakeFace(Direction side, CuboidFace face, TextureAtlasSprite sprite, BakedQuad.MaterialInfo info) {
        FaceInfo faceInfo = FaceInfo.fromFacing(side);
        Vector3f[] positions = new Vector3f[4];
        long[] uvs = new long[4];
        for (int vertex = 0; vertex < 4; vertex++) {
            positions[vertex] = faceInfo.getVertexInfo(vertex).select(CUBE_FROM, CUBE_TO).div(16.0F);
            uvs[vertex] = UVPair.pack(
                    sprite.getU(CuboidFace.getU(face.uvs(), face.rotation(), vertex)),
                    sprite.getV(CuboidFace.getV(face.uvs(), face.rotation(), vertex)));
        }
        return new BakedQuad(positions[0], positions[1], positions[2], positions[3],
                uvs[0], uvs[1], uvs[2], uvs[3], side, info);
    }

    private record PlainModel(PlainPart part) implements BlockStateModel {
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
            output.add(part);
        }

        @Override
        public Material.Baked particleMaterial() {
            return part.particleMaterial();
        }

        @Override
        public int materialFlags() {
            return part.materialFlags();
        }
    }

    private record PlainPart(Map<Direction, List<BakedQuad>> culled, Material.Baked particleMaterial, int materialFlags)
            implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(Direction direction) {
            return direction == null ? Collections.emptyList() : culled.getOrDefault(direction, Collections.emptyList());
        }

        @Override
        public boolean useAmbientOcclusion() {
            return true;
        }
    }
}
