/*
 * Builds baked block models for the adjustable sticky piston and the long-piston head, pole, base
 * connector and bend blocks from cuboid JSON sources bundled on the classpath. The sources are
 * parsed once into static ModelSource records. create asks piecesFor for a list of ModelPiece
 * values, each a source paired with a rotation matrix for the block state, and the constructor
 * bakes every face of every element into a BakedQuad. Each vertex is scaled to block units,
 * rotated by its element rotation, fitted through Bounds and then turned about the block centre by
 * its piece matrix. All quads end up in one ModelPart that is never culled by face.
 */
package com.ixtero.adjustablepistons.client;

import com.ixtero.adjustablepistons.BendOrientation;
import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.LongPistonBendBlock;
import com.ixtero.adjustablepistons.LongPistonHeadBlock;
import com.ixtero.adjustablepistons.LongPistonPoleBlock;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Transparency;
import com.mojang.math.Quadrant;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class CustomStickyPistonModel implements BlockStateModel {
    private static final Identifier BASE_TEXTURE = texture("echo_piston_base");
    private static final Identifier FACE_TEXTURE = texture("echo_piston_face");
    private static final Identifier POLE_TEXTURE = texture("echo_piston_pole");
    private static final Identifier TURN_TEXTURE = texture("echo_piston_pole_turn");

    /**
     * Faces whose texture key is "0" get the base texture. Any other key resolves through
     * textureFor to the particle texture, which is the same identifier here, so every face of this
     * source uses one texture. Passing false keeps the identity Bounds (centre 0.5, scale 1).
     */
    private static final ModelSource BASE_SOURCE = loadSource(
            "/assets/ember_adjustable_pistons/echo_model_sources/echo_piston_base.json",
            Map.of("0", BASE_TEXTURE),
            BASE_TEXTURE,
            false);
    private static final ModelSource FACE_SOURCE = loadSource(
            "/assets/ember_adjustable_pistons/echo_model_sources/echo_piston_face.json",
            Map.of("0", FACE_TEXTURE),
            FACE_TEXTURE,
            false);
    private static final ModelSource POLE_SOURCE = loadSource(
            "/assets/ember_adjustable_pistons/echo_model_sources/echo_piston_pole.json",
            Map.of("0", POLE_TEXTURE),
            POLE_TEXTURE,
            false);
    /**
     * The turn sources map only "particle", so faces keyed "0" or anything else fall back to
     * TURN_TEXTURE. The offset is in sixteenths: -6 lowers the arm elements by 6/16 = 0.375 block
     * for the up variants, and +6 raises them for the down variants.
     */
    private static final ModelSource TURN_NORTH_UP_SOURCE = centerTurnSource(loadSource(
            "/assets/ember_adjustable_pistons/echo_model_sources/echo_piston_pole_turn_1.json",
            Map.of("particle", TURN_TEXTURE),
            TURN_TEXTURE,
            false), -6.0F);
    private static final ModelSource TURN_NORTH_DOWN_SOURCE = centerTurnSource(loadSource(
            "/assets/ember_adjustable_pistons/echo_model_sources/echo_piston_pole_turn_2.json",
            Map.of("particle", TURN_TEXTURE),
            TURN_TEXTURE,
            false), 6.0F);
    private static final ModelSource TURN_SOUTH_UP_SOURCE = centerTurnSource(loadSource(
            "/assets/ember_adjustable_pistons/echo_model_sources/echo_piston_pole_turn_3.json",
            Map.of("particle", TURN_TEXTURE),
            TURN_TEXTURE,
            false), -6.0F);
    private static final ModelSource TURN_SOUTH_DOWN_SOURCE = centerTurnSource(loadSource(
            "/assets/ember_adjustable_pistons/echo_model_sources/echo_piston_pole_turn_4.json",
            Map.of("particle", TURN_TEXTURE),
            TURN_TEXTURE,
            false), 6.0F);

    /**
     * Taken from the particle texture of the first piece's source, so the piece order chosen in
     * piecesFor decides which texture the particle uses.
     */
    private final Material.Baked particleMaterial;
    private final ModelPart part;

    /**
     * Requires a non-empty pieces list because getFirst throws on an empty one; create only calls
     * this after checking.
     */
    private CustomStickyPistonModel(ModelBaker baker, List<ModelPiece> pieces) {
        ModelSource particleSource = pieces.getFirst().source();
        this.particleMaterial = baker.materials().get(
                new Material(particleSource.particleTexture()),
                () -> "Echo piston model");

        // Caches resolved materials by identifier, so each texture is looked up once per model
        // even when many faces share it.
        Map<Identifier, Material.Baked> materials = new HashMap<>();
        List<BakedQuad> quads = new ArrayList<>();
        int flags = 0;

        for (ModelPiece piece : pieces) {
            ModelSource source = piece.source();
            for (Element element : source.elements()) {
                for (ElementFace face : element.faces()) {
                    Identifier texture = source.textureFor(face.textureKey());
                    Material.Baked material = materials.computeIfAbsent(texture, id -> baker.materials().get(
                            new Material(id),
                            () -> "Echo piston texture " + id));
                    TextureAtlasSprite sprite = material.sprite();
                    Transparency transparency = sprite.contents().transparency();
                    BakedQuad.MaterialInfo materialInfo = BakedQuad.MaterialInfo.of(
                            material,
                            transparency,
                            -1,
                            true,
                            0);

                    BakedQuad quad = bakeFace(
                            element,
                            face,
                            source.bounds(),
                            piece.transform(),
                            sprite,
                            materialInfo);
                    // bakeFace returns null for a zero-area or out-of-range quad. Such faces are
                    // dropped and add no material flags.
                    if (quad != null) {
                        quads.add(quad);
                        flags |= materialInfo.flags();
                    }
                }
            }
        }

        this.part = new ModelPart(List.copyOf(quads), this.particleMaterial, flags);
    }

    /**
     * Returns the fallback for states that piecesFor does not handle. It also returns it when
     * baking throws a RuntimeException, which is logged first, so a bad source never aborts the
     * bake.
     */
    public static BlockStateModel create(BlockState state, ModelBaker baker, BlockStateModel fallback) {
        List<ModelPiece> pieces = piecesFor(state);
        if (pieces.isEmpty()) {
            return fallback;
        }

        try {
            return new CustomStickyPistonModel(baker, pieces);
        } catch (RuntimeException exception) {
            EmberAdjustablePistons.LOGGER.error("Unable to bake an Echo Piston model; using fallback", exception);
            return fallback;
        }
    }

    /**
     * Lists the same five blocks that piecesFor handles, so a state that passes this check always
     * produces at least one piece.
     */
    public static boolean supports(BlockState state) {
        return state.is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON)
                || state.is(EmberAdjustablePistons.LONG_PISTON_HEAD)
                || state.is(EmberAdjustablePistons.LONG_PISTON_POLE)
                || state.is(EmberAdjustablePistons.LONG_PISTON_BASE_CONNECTOR)
                || state.is(EmberAdjustablePistons.LONG_PISTON_BEND);
    }

    private static List<ModelPiece> piecesFor(BlockState state) {
        if (state.is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON)) {
            Matrix4f transform = transformFromDown(state.getValue(PistonBaseBlock.FACING));
            // When extended, the base is drawn without its face; the face is then drawn by the
            // long-piston head state through its own FACE_SOURCE piece.
            if (state.getValue(PistonBaseBlock.EXTENDED)) {
                return List.of(new ModelPiece(BASE_SOURCE, transform));
            }

            return List.of(
                    new ModelPiece(BASE_SOURCE, transform),
                    new ModelPiece(FACE_SOURCE, transform));
        }

        if (state.is(EmberAdjustablePistons.LONG_PISTON_HEAD)) {
            Matrix4f transform = transformFromDown(state.getValue(LongPistonHeadBlock.FACING));
            return List.of(new ModelPiece(FACE_SOURCE, transform));
        }

        // The base connector uses the pole's FACING property. Both blocks draw two pole pieces,
        // one turned toward the facing and one toward its opposite, so the pole fills the block in
        // both directions.
        if (state.is(EmberAdjustablePistons.LONG_PISTON_POLE)
                || state.is(EmberAdjustablePistons.LONG_PISTON_BASE_CONNECTOR)) {
            Direction direction = state.getValue(LongPistonPoleBlock.FACING);
            return List.of(
                    new ModelPiece(POLE_SOURCE, transformFromUp(direction)),
                    new ModelPiece(POLE_SOURCE, transformFromUp(direction.getOpposite())));
        }

        if (state.is(EmberAdjustablePistons.LONG_PISTON_BEND)) {
            BendOrientation orientation = state.getValue(LongPistonBendBlock.ORIENTATION);
            return List.of(turnPiece(orientation));
        }

        return List.of();
    }

    /**
     * Maps a source authored pointing down onto the facing. For example, NORTH uses rotateX(+90°),
     * which sends (0,-1,0) to (0,0,-1), and EAST uses rotateZ(+90°), which sends (0,-1,0) to
     * (1,0,0).
     */
    private static Matrix4f transformFromDown(Direction facing) {
        return switch (facing) {
            case DOWN -> new Matrix4f();
            case UP -> new Matrix4f().rotateX(Mth.PI);
            case NORTH -> new Matrix4f().rotateX(Mth.HALF_PI);
            case SOUTH -> new Matrix4f().rotateX(-Mth.HALF_PI);
            case EAST -> new Matrix4f().rotateZ(Mth.HALF_PI);
            case WEST -> new Matrix4f().rotateZ(-Mth.HALF_PI);
        };
    }

    /**
     * The matrix is rotation times translation, so a vertex is first shifted 1/16 along the
     * source's own up axis and only then rotated. For NORTH, a centred vertex (0, 0.5, 0) becomes
     * (0, 0.5625, 0), then (0, 0, -0.5625), and after re-adding 0.5 it sits at z = -0.0625, just
     * past the block face.
     */
    private static Matrix4f transformFromUp(Direction direction) {
        Matrix4f transform = switch (direction) {
            case DOWN -> new Matrix4f().rotateX(Mth.PI);
            case UP -> new Matrix4f();
            case NORTH -> new Matrix4f().rotateX(-Mth.HALF_PI);
            case SOUTH -> new Matrix4f().rotateX(Mth.HALF_PI);
            case EAST -> new Matrix4f().rotateZ(-Mth.HALF_PI);
            case WEST -> new Matrix4f().rotateZ(Mth.HALF_PI);
        };
        return transform.translate(0.0F, 0.0625F, 0.0F);
    }

    /**
     * The four east and west cases reuse the north and south sources rotated by -90° about Y. That
     * rotation sends north (0,0,-1) to east (1,0,0) and south to west. Any other orientation goes
     * to the general search in orderedBendTransform.
     */
    private static ModelPiece turnPiece(BendOrientation orientation) {
        float quarter = Mth.HALF_PI;
        return switch (orientation) {
            case NORTH_UP -> new ModelPiece(TURN_NORTH_UP_SOURCE, new Matrix4f());
            case EAST_UP -> new ModelPiece(TURN_NORTH_UP_SOURCE, new Matrix4f().rotateY(-quarter));
            case SOUTH_UP -> new ModelPiece(TURN_SOUTH_UP_SOURCE, new Matrix4f());
            case WEST_UP -> new ModelPiece(TURN_SOUTH_UP_SOURCE, new Matrix4f().rotateY(-quarter));
            case NORTH_DOWN -> new ModelPiece(TURN_NORTH_DOWN_SOURCE, new Matrix4f());
            case EAST_DOWN -> new ModelPiece(TURN_NORTH_DOWN_SOURCE, new Matrix4f().rotateY(-quarter));
            case SOUTH_DOWN -> new ModelPiece(TURN_SOUTH_DOWN_SOURCE, new Matrix4f());
            case WEST_DOWN -> new ModelPiece(TURN_SOUTH_DOWN_SOURCE, new Matrix4f().rotateY(-quarter));
            default -> new ModelPiece(TURN_NORTH_UP_SOURCE, orderedBendTransform(orientation));
        };
    }

    // Searches the quarter-turn rotations for one that maps NORTH and UP onto the orientation's two directions.
    private static Matrix4f orderedBendTransform(BendOrientation orientation) {
        // The matrix is Rx·Ry·Rz, so a vector is turned about Z first, then Y, then X. The loops
        // try x, then y, then z counts from 0 to 3, and the first of the 64 combinations that
        // matches wins.
        float quarter = Mth.HALF_PI;
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    Matrix4f candidate = new Matrix4f()
                            .rotateX(x * quarter)
                            .rotateY(y * quarter)
                            .rotateZ(z * quarter);
                    Direction mappedUp = transformDirection(candidate, Direction.UP);
                    Direction mappedNorth = transformDirection(candidate, Direction.NORTH);
                    if (mappedNorth == orientation.first() && mappedUp == orientation.second()) {
                        return candidate;
                    }
                }
            }
        }
        // Identity is returned when no combination matches both directions.
        return new Matrix4f();
    }

    /**
     * transformDirection ignores translation. Snapping to the nearest axis absorbs the rounding
     * left by the sine and cosine of multiples of π/2.
     */
    private static Direction transformDirection(Matrix4f transform, Direction direction) {
        Vector3f vector = new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        transform.transformDirection(vector);
        return Direction.getApproximateNearest(vector.x, vector.y, vector.z);
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
        output.add(part);
    }

    @Override
    public Material.Baked particleMaterial() {
        return particleMaterial;
    }

    @Override
    public int materialFlags() {
        return part.materialFlags();
    }

    /**
     * The order of steps matters. Vertices are divided by 16, rotated about their element origin,
     * fitted to the unit block, and only then rotated about the block centre, so the piece
     * rotation acts on an already centred block.
     */
    private static BakedQuad bakeFace(
            Element element,
            ElementFace face,
            Bounds bounds,
            Matrix4f pieceTransform,
            TextureAtlasSprite sprite,
            BakedQuad.MaterialInfo materialInfo) {
        Vector3f[] positions = new Vector3f[4];
        long[] packedUvs = new long[4];
        // FaceInfo gives, for each of the four vertices, which coordinate to take from
        // element.from() and which from element.to(). That fixes the vertex winding for the face
        // direction.
        FaceInfo faceInfo = FaceInfo.fromFacing(face.direction());
        CuboidFace.UVs uvs = new CuboidFace.UVs(face.minU(), face.minV(), face.maxU(), face.maxV());
        Quadrant rotation = Quadrant.parseJson(face.uvRotation());

        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3f position = faceInfo.getVertexInfo(vertex).select(element.from(), element.to());
            position.div(16.0F);
            applyElementRotation(position, element.rotation());
            fitToUnitBlock(position, bounds);
            rotateAroundCenter(position, pieceTransform);
            positions[vertex] = position;

            // The UVs are rotated by the face's quadrant. Dividing by 16 maps the 0 to 16 source
            // range onto the sprite's 0 to 1 range inside the atlas.
            float u = CuboidFace.getU(uvs, rotation, vertex);
            float v = CuboidFace.getV(uvs, rotation, vertex);
            packedUvs[vertex] = UVPair.pack(sprite.getU(u / 16.0F), sprite.getV(v / 16.0F));
        }

        // The normal is the cross product of the first two edges. It comes from the transformed
        // positions, not from face.direction(), so the quad's direction follows the piece
        // rotation.
        Vector3f edgeA = new Vector3f(positions[1]).sub(positions[0]);
        Vector3f edgeB = new Vector3f(positions[2]).sub(positions[0]);
        Vector3f normal = edgeA.cross(edgeB);
        // A squared length under 1e-8 means the quad has collapsed to a line or point. Such faces,
        // and faces with a vertex out of range, are skipped instead of baked.
        if (normal.lengthSquared() < 1.0E-8F || !positionsAreSane(positions)) {
            return null;
        }
        normal.normalize();
        Direction direction = Direction.getApproximateNearest(normal.x, normal.y, normal.z);

        return new BakedQuad(
                positions[0],
                positions[1],
                positions[2],
                positions[3],
                packedUvs[0],
                packedUvs[1],
                packedUvs[2],
                packedUvs[3],
                direction,
                materialInfo);
    }

    /**
     * Accepts only finite coordinates between -0.5 and 1.5 on every axis. That leaves room for
     * parts reaching half a block past the cell, such as the pole's 1/16 overhang, and a single
     * bad vertex rejects the whole quad.
     */
    private static boolean positionsAreSane(Vector3f[] positions) {
        for (Vector3f position : positions) {
            if (!Float.isFinite(position.x)
                    || !Float.isFinite(position.y)
                    || !Float.isFinite(position.z)
                    || position.x < -0.5F
                    || position.x > 1.5F
                    || position.y < -0.5F
                    || position.y > 1.5F
                    || position.z < -0.5F
                    || position.z > 1.5F) {
                return false;
            }
        }
        return true;
    }

    /**
     * Angles are in degrees and the origin is in sixteenths. With Rz·Ry·Rx, the X rotation acts on
     * the vector first. An all-zero rotation skips the matrix work because it would not move the
     * point.
     */
    private static void applyElementRotation(Vector3f position, Rotation rotation) {
        if (rotation == null || rotation.isIdentity()) {
            return;
        }

        Vector3f origin = new Vector3f(rotation.origin()).div(16.0F);
        position.sub(origin);
        new Matrix4f()
                .rotateZ((float) Math.toRadians(rotation.z()))
                .rotateY((float) Math.toRadians(rotation.y()))
                .rotateX((float) Math.toRadians(rotation.x()))
                .transformPosition(position);
        position.add(origin);
    }

    private static Matrix4f facingTransform(Direction facing) {
        return switch (facing) {
            case DOWN -> new Matrix4f().rotateX(-Mth.HALF_PI);
            case UP -> new Matrix4f().rotateX(Mth.HALF_PI);
            case NORTH -> new Matrix4f();
            case SOUTH -> new Matrix4f().rotateY(Mth.PI);
            case EAST -> new Matrix4f().rotateY(-Mth.HALF_PI);
            case WEST -> new Matrix4f().rotateY(Mth.HALF_PI);
        };
    }

    /**
     * The rotation pivots on the block centre (0.5, 0.5, 0.5), so rotated geometry stays in its
     * own cell. For example, rotateX(π) sends (0.5, 0, 0.5) to (0, -0.5, 0) after centring, then
     * to (0, 0.5, 0), and back to (0.5, 1, 0.5).
     */
    private static void rotateAroundCenter(Vector3f position, Matrix4f transform) {
        position.sub(0.5F, 0.5F, 0.5F);
        transform.transformPosition(position);
        position.add(0.5F, 0.5F, 0.5F);
    }

    /**
     * Takes the eight corners of each element, picked by bits 0, 1 and 2 of the corner index for
     * x, y and z, after element rotation. Their min and max give a box whose largest side is
     * scaled to 0.96 block. A span of 2 blocks gives a scale of 0.48, and a zero span keeps scale
     * 1.
     */
    private static Bounds calculateBounds(List<Element> elements) {
        Vector3f minimum = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f maximum = new Vector3f(Float.NEGATIVE_INFINITY);

        for (Element element : elements) {
            for (int corner = 0; corner < 8; corner++) {
                Vector3f position = new Vector3f(
                        (corner & 1) == 0 ? element.from().x() : element.to().x(),
                        (corner & 2) == 0 ? element.from().y() : element.to().y(),
                        (corner & 4) == 0 ? element.from().z() : element.to().z()).div(16.0F);
                applyElementRotation(position, element.rotation());
                minimum.min(position);
                maximum.max(position);
            }
        }

        float largestSpan = Math.max(maximum.x - minimum.x, Math.max(maximum.y - minimum.y, maximum.z - minimum.z));
        float scale = largestSpan > 0.0F ? 0.96F / largestSpan : 1.0F;
        return new Bounds(
                (minimum.x + maximum.x) * 0.5F,
                (minimum.y + maximum.y) * 0.5F,
                (minimum.z + maximum.z) * 0.5F,
                scale);
    }

    /**
     * With the default Bounds (centre 0.5, scale 1) this leaves every point unchanged: (p - 0.5) *
     * 1 + 0.5 = p.
     */
    private static void fitToUnitBlock(Vector3f position, Bounds bounds) {
        position.sub(bounds.centerX(), bounds.centerY(), bounds.centerZ())
                .mul(bounds.scale())
                .add(0.5F, 0.5F, 0.5F);
    }

    private static ModelSource loadSource(
            String path,
            Map<String, Identifier> textures,
            Identifier particleTexture,
            boolean normalizeBounds) {
        // Loaded through the class's own resource lookup, so the path is absolute within the jar.
        // Neither a missing file nor a parse error throws; both are logged and yield the empty
        // source.
        try (InputStream stream = CustomStickyPistonModel.class.getResourceAsStream(path)) {
            if (stream == null) {
                EmberAdjustablePistons.LOGGER.error("Missing imported piston model source: {}", path);
                return ModelSource.EMPTY;
            }

            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            List<Element> elements = readElements(root.getAsJsonArray("elements"));
            Bounds bounds = normalizeBounds ? calculateBounds(elements) : new Bounds(0.5F, 0.5F, 0.5F, 1.0F);
            // The lists and maps are copied into immutable collections, so the static sources can
            // be shared by every baked model.
            return new ModelSource(List.copyOf(elements), Map.copyOf(textures), particleTexture, bounds);
        } catch (Exception exception) {
            EmberAdjustablePistons.LOGGER.error("Unable to read imported piston model source: {}", path, exception);
            return ModelSource.EMPTY;
        }
    }

    // Keeps the first three elements and shifts the remaining (horizontal arm) elements vertically.
    private static ModelSource centerTurnSource(ModelSource source, float horizontalArmYOffset) {
        // Sources with fewer than five elements, including the empty source, are returned
        // unchanged.
        if (source.elements().size() < 5) {
            return source;
        }

        List<Element> centered = new ArrayList<>(source.elements().size());
        for (int index = 0; index < source.elements().size(); index++) {
            Element element = source.elements().get(index);
            if (index < 3) {
                centered.add(element);
                continue;
            }

            // The rotation origin is moved by the same offset as the element, so an angled arm
            // still turns about the same point on itself. For example, with -6, y 10..16 becomes
            // 4..10.
            Rotation rotation = element.rotation();
            Rotation centeredRotation = rotation == null
                    ? null
                    : new Rotation(
                            new Vector3f(rotation.origin()).add(0.0F, horizontalArmYOffset, 0.0F),
                            rotation.x(),
                            rotation.y(),
                            rotation.z());
            centered.add(new Element(
                    new Vector3f(element.from()).add(0.0F, horizontalArmYOffset, 0.0F),
                    new Vector3f(element.to()).add(0.0F, horizontalArmYOffset, 0.0F),
                    centeredRotation,
                    element.faces()));
        }

        return new ModelSource(List.copyOf(centered), source.textures(), source.particleTexture(), source.bounds());
    }

    /**
     * "from", "to", "faces" and each face's "uv" are read without checks. A missing one throws,
     * and loadSource turns that into the empty source.
     */
    private static List<Element> readElements(JsonArray array) {
        List<Element> elements = new ArrayList<>(array.size());
        for (JsonElement value : array) {
            JsonObject object = value.getAsJsonObject();
            Vector3f from = readVector(object.getAsJsonArray("from"));
            Vector3f to = readVector(object.getAsJsonArray("to"));
            Rotation rotation = readRotation(object.getAsJsonObject("rotation"));

            List<ElementFace> faces = new ArrayList<>();
            JsonObject faceObject = object.getAsJsonObject("faces");
            for (String key : faceObject.keySet()) {
                // Face keys that are not direction names are skipped.
                Direction direction = Direction.byName(key);
                if (direction == null) {
                    continue;
                }

                JsonObject face = faceObject.getAsJsonObject(key);
                JsonArray uv = face.getAsJsonArray("uv");
                int uvRotation = face.has("rotation") ? face.get("rotation").getAsInt() : 0;
                // A leading "#" is removed so "#0" matches the "0" key in the texture map. A
                // missing texture gives "", which textureFor resolves to the particle texture.
                String textureKey = face.has("texture") ? face.get("texture").getAsString() : "";
                if (textureKey.startsWith("#")) {
                    textureKey = textureKey.substring(1);
                }

                faces.add(new ElementFace(
                        direction,
                        uv.get(0).getAsFloat(),
                        uv.get(1).getAsFloat(),
                        uv.get(2).getAsFloat(),
                        uv.get(3).getAsFloat(),
                        uvRotation,
                        textureKey));
            }
            elements.add(new Element(from, to, rotation, List.copyOf(faces)));
        }
        return elements;
    }

    /**
     * A missing rotation object gives null, which applyElementRotation treats as no rotation. The
     * origin defaults to (8, 8, 8), the block centre in sixteenths.
     */
    private static Rotation readRotation(JsonObject object) {
        if (object == null) {
            return null;
        }

        Vector3f origin = object.has("origin")
                ? readVector(object.getAsJsonArray("origin"))
                : new Vector3f(8.0F, 8.0F, 8.0F);
        // The single-axis form puts its angle on x or z, and any other axis string is treated as
        // y. Without "axis", separate x, y and z angles are read, each defaulting to 0.
        if (object.has("axis")) {
            float angle = object.has("angle") ? object.get("angle").getAsFloat() : 0.0F;
            return switch (object.get("axis").getAsString()) {
                case "x" -> new Rotation(origin, angle, 0.0F, 0.0F);
                case "z" -> new Rotation(origin, 0.0F, 0.0F, angle);
                default -> new Rotation(origin, 0.0F, angle, 0.0F);
            };
        }

        return new Rotation(
                origin,
                object.has("x") ? object.get("x").getAsFloat() : 0.0F,
                object.has("y") ? object.get("y").getAsFloat() : 0.0F,
                object.has("z") ? object.get("z").getAsFloat() : 0.0F);
    }

    private static Vector3f readVector(JsonArray values) {
        return new Vector3f(
                values.get(0).getAsFloat(),
                values.get(1).getAsFloat(),
                values.get(2).getAsFloat());
    }

    private static Identifier texture(String path) {
        return Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "block/" + path);
    }

    private record ModelPiece(ModelSource source, Matrix4f transform) {
    }

    private record ModelSource(
            List<Element> elements,
            Map<String, Identifier> textures,
            Identifier particleTexture,
            Bounds bounds) {
        /**
         * The empty source has no elements, so pieces using it bake no quads while still naming
         * BASE_TEXTURE as their particle texture.
         */
        private static final ModelSource EMPTY = new ModelSource(
                List.of(),
                Map.of(),
                BASE_TEXTURE,
                new Bounds(0.5F, 0.5F, 0.5F, 1.0F));

        /**
         * Unknown keys fall back to the particle texture, so a face never lacks a texture.
         */
        private Identifier textureFor(String key) {
            return textures.getOrDefault(key, particleTexture);
        }
    }

    private record Bounds(float centerX, float centerY, float centerZ, float scale) {
    }

    /**
     * from, to and the rotation origin are in sixteenths of a block, as in the JSON.
     */
    private record Element(Vector3fc from, Vector3fc to, Rotation rotation, List<ElementFace> faces) {
    }

    private record Rotation(Vector3fc origin, float x, float y, float z) {
        private boolean isIdentity() {
            return x == 0.0F && y == 0.0F && z == 0.0F;
        }
    }

    /**
     * UV bounds are in the source's 0 to 16 range; uvRotation is passed to Quadrant.parseJson when
     * baking.
     */
    private record ElementFace(
            Direction direction,
            float minU,
            float minV,
            float maxU,
            float maxV,
            int uvRotation,
            String textureKey) {
    }

    private record ModelPart(
            List<BakedQuad> quads,
            Material.Baked particleMaterial,
            int materialFlags) implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(Direction direction) {
            // All quads are returned only for the null direction, so none are culled against
            // neighbouring blocks.
            return direction == null ? quads : Collections.emptyList();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return true;
        }
    }
}
