/*
 * Builds a sticky-piston block model at bake time from a JSON model stored on the classpath. The
 * JSON is parsed once into a shared static ModelSource. That source holds the element list, the
 * element indexes listed under groups named base, and fitting bounds. Each block state then bakes
 * its own quads by passing every face of each kept element through the element's rotation, a
 * uniform fit into the block and a turn toward the piston's facing. When the source is empty or
 * unreadable, or baking throws a RuntimeException, create returns the caller's fallback model
 * instead.
 */
package com.ixtero.adjustablepistons.client;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Sticky-piston block model baked from a bundled JSON source model.  The
 * source is scaled to fit inside one block and rotated to the piston's
 * facing; an extended piston keeps only the elements of the "base" group.
 */
public final class CustomStickyPistonModel implements BlockStateModel {
    /**
     * Classpath path starting with a slash, so it resolves from the classpath root. A missing
     * resource makes loadSource log an error and return the empty source.
     */
    private static final String SOURCE =
            "/assets/ember_adjustable_pistons/models/source/echo_piston_sticky.json";
    /**
     * The single sprite used for every face and for particles; face UVs from the JSON are mapped
     * into this one sprite rather than into per-face textures.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "ember_adjustable_pistons",
            "block/echo_piston"
    );

    /**
     * Loaded once when the class initializes and shared by every baked state, so the per-state
     * constructor never rereads the JSON.
     */
    private static final ModelSource MODEL_SOURCE = loadSource();

    private final ModelPart part;
    private final Material.Baked particleMaterial;

    private CustomStickyPistonModel(
            final BlockState state,
            final ModelBaker modelBaker
    ) {
        // The lambda only supplies a description string for the material lookup.
        this.particleMaterial = modelBaker.materials().get(
                new Material(TEXTURE),
                () -> "Ember custom sticky piston"
        );

        final TextureAtlasSprite sprite = this.particleMaterial.sprite();
        final Transparency transparency = sprite.contents().transparency();
        // One MaterialInfo is shared by all quads of this state, and its flags also become the
        // part's material flags.
        final BakedQuad.MaterialInfo materialInfo = BakedQuad.MaterialInfo.of(
                this.particleMaterial,
                transparency,
                -1,
                true,
                0
        );

        // EXTENDED decides whether non-base elements are dropped; FACING picks the rotation
        // applied after the model is fitted into the block.
        final boolean extended = state.getValue(PistonBaseBlock.EXTENDED);
        final List<BakedQuad> quads = bakeElements(
                state.getValue(PistonBaseBlock.FACING),
                extended,
                sprite,
                materialInfo
        );
        // The quad list is copied into an unmodifiable list, so the part handed to the renderer
        // cannot be changed afterwards.
        this.part = new ModelPart(
                List.copyOf(quads),
                this.particleMaterial,
                materialInfo.flags()
        );
    }

    /**
     * Entry point for the baker: returns a custom model for the given state, or the fallback. An
     * empty element list covers both a missing or unparseable source and a JSON with no elements,
     * so the constructor never runs in those cases. A RuntimeException while baking is logged
     * rather than propagated, and the fallback is returned.
     */
    public static BlockStateModel create(
            final BlockState state,
            final ModelBaker modelBaker,
            final BlockStateModel fallback
    ) {
        if (MODEL_SOURCE.elements().isEmpty()) {
            return fallback;
        }

        try {
            return new CustomStickyPistonModel(state, modelBaker);
        } catch (final RuntimeException exception) {
            EmberAdjustablePistons.LOGGER.error(
                    "Unable to bake the supplied sticky piston model; using the safe fallback",
                    exception
            );
            return fallback;
        }
    }

    /**
     * Always adds the same single part and ignores the random source, so the model has no random
     * variants.
     */
    @Override
    public void collectParts(
            final RandomSource random,
            final List<BlockStateModelPart> modelParts
    ) {
        modelParts.add(this.part);
    }

    @Override
    public Material.Baked particleMaterial() {
        return this.particleMaterial;
    }

    /**
     * Delegates to the part, whose flags come from the shared MaterialInfo.
     */
    @Override
    public int materialFlags() {
        return this.part.materialFlags();
    }

    /**
     * Walks the elements in JSON order, so each element's list position matches the index numbers
     * read from the groups; faces that bakeFace rejects are skipped. When the piston is extended
     * and no base group was found, the set is empty and no quads are produced.
     */
    private static List<BakedQuad> bakeElements(
            final Direction pistonFacing,
            final boolean extended,
            final TextureAtlasSprite sprite,
            final BakedQuad.MaterialInfo materialInfo
    ) {
        final List<BakedQuad> quads = new ArrayList<>();
        // The facing matrix depends only on the direction, so it is built once per state rather
        // than once per vertex.
        final Matrix4f facingTransform = facingTransform(pistonFacing);

        for (int index = 0; index < MODEL_SOURCE.elements().size(); index++) {
            if (extended && !MODEL_SOURCE.baseElements().contains(index)) {
                continue;
            }

            final Element element = MODEL_SOURCE.elements().get(index);
            for (final ElementFace face : element.faces()) {
                final BakedQuad quad = bakeFace(
                        element,
                        face,
                        facingTransform,
                        sprite,
                        materialInfo
                );
                if (quad != null) {
                    quads.add(quad);
                }
            }
        }

        return quads;
    }

    /**
     * Produces one quad from one element face, or null when the quad would be degenerate or land
     * far outside the block. Vertex positions go through four steps in a fixed order: division
     * from pixels to block units, the element's own rotation about its pivot, fitting with the
     * bounds computed from rotated corners, then the facing rotation about the block center.
     * Fitting before the facing rotation keeps the result inside the block for every facing.
     */
    private static BakedQuad bakeFace(
            final Element element,
            final ElementFace face,
            final Matrix4f facingTransform,
            final TextureAtlasSprite sprite,
            final BakedQuad.MaterialInfo materialInfo
    ) {
        final Vector3f[] vertices = new Vector3f[4];
        final long[] uvs = new long[4];
        // For each of the face's four vertices, FaceInfo says whether to take the from or the to
        // coordinate on each axis.
        final FaceInfo faceInfo = FaceInfo.fromFacing(face.direction());
        final CuboidFace.UVs sourceUvs = new CuboidFace.UVs(
                face.minU(),
                face.minV(),
                face.maxU(),
                face.maxV()
        );
        // The face's rotation value becomes a quarter-turn that applies to all four vertices.
        final Quadrant rotation = Quadrant.parseJson(face.uvRotation());

        for (int vertex = 0; vertex < 4; vertex++) {
            // Element coordinates are in sixteenths of a block, so dividing by 16 gives block
            // units; a from of (4,0,4) becomes (0.25,0,0.25).
            final Vector3f position = faceInfo.getVertexInfo(vertex)
                    .select(element.from(), element.to())
                    .div(16.0F);
            applyElementRotation(position, element.rotation());
            fitToUnitBlock(position, MODEL_SOURCE.bounds());
            rotateAroundCenter(position, facingTransform);
            vertices[vertex] = position;

            // getU and getV pick this vertex's corner of the UV rectangle after the quarter-turn.
            // JSON UVs run from 0 to 16, so dividing by 16 gives the 0 to 1 fraction the sprite
            // maps into its atlas region; u 8 becomes 0.5, the horizontal middle of the sprite.
            final float u = CuboidFace.getU(sourceUvs, rotation, vertex);
            final float v = CuboidFace.getV(sourceUvs, rotation, vertex);
            uvs[vertex] = UVPair.pack(sprite.getU(u / 16.0F), sprite.getV(v / 16.0F));
        }

        // Cross product of two edges from vertex 0. Its length is twice the triangle's area, so a
        // near-zero value means a face with no area, such as a side face of a flat element, and
        // that face is dropped.
        final Vector3f normal = new Vector3f(vertices[1])
                .sub(vertices[0])
                .cross(new Vector3f(vertices[2]).sub(vertices[0]));
        if (normal.lengthSquared() < 1.0E-8F || !positionsAreSane(vertices)) {
            return null;
        }

        normal.normalize();
        // The normal's nearest axis direction is stored on the quad, but ModelPart still returns
        // every quad only for a null-direction query.
        final Direction cullFace = Direction.getApproximateNearest(normal.x, normal.y, normal.z);
        return new BakedQuad(
                vertices[0],
                vertices[1],
                vertices[2],
                vertices[3],
                uvs[0],
                uvs[1],
                uvs[2],
                uvs[3],
                cullFace,
                materialInfo
        );
    }

    /**
     * Rejects a quad if any vertex is NaN or infinite, or lies more than a quarter block outside
     * the unit cube. Vertices are the same rotated corners that the bounds were built from, so
     * after fitting they fall within 0.02 to 0.98 on each axis.
     */
    private static boolean positionsAreSane(final Vector3f[] vertices) {
        for (final Vector3f position : vertices) {
            if (!Float.isFinite(position.x) || !Float.isFinite(position.y) || !Float.isFinite(position.z)) {
                return false;
            }
            if (position.x < -0.25F || position.x > 1.25F
                    || position.y < -0.25F || position.y > 1.25F
                    || position.z < -0.25F || position.z > 1.25F) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rotates a position in block units about the element's pivot, which is stored in pixels and
     * so is also divided by 16. A null or all-zero rotation leaves the position untouched. Angles
     * are in degrees and are converted to radians for JOML's rotateXYZ. Example: pivot (8,8,8)
     * becomes (0.5,0.5,0.5), the block center.
     */
    private static void applyElementRotation(
            final Vector3f position,
            final Rotation rotation
    ) {
        if (rotation == null || rotation.isIdentity()) {
            return;
        }

        final Vector3f origin = new Vector3f(rotation.origin()).div(16.0F);
        position.sub(origin);
        new Matrix4f().rotateXYZ(
                (float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(rotation.y()),
                (float) Math.toRadians(rotation.z())
        ).transformPosition(position);
        position.add(origin);
    }

    /**
     * Rotation from the model's north-facing orientation to the given facing.
     */
    private static Matrix4f facingTransform(final Direction direction) {
        // Each case maps the model's north side (-Z) onto the requested side. For EAST, a -90
        // degree turn about Y sends (0,0,-1) to (1,0,0); for UP, +90 degrees about X sends it to
        // (0,1,0). The switch covers all six directions, so it needs no default.
        return switch (direction) {
            case NORTH -> new Matrix4f();
            case SOUTH -> new Matrix4f().rotateY((float) Math.PI);
            case EAST -> new Matrix4f().rotateY((float) (-Math.PI / 2.0D));
            case WEST -> new Matrix4f().rotateY((float) (Math.PI / 2.0D));
            case UP -> new Matrix4f().rotateX((float) (Math.PI / 2.0D));
            case DOWN -> new Matrix4f().rotateX((float) (-Math.PI / 2.0D));
        };
    }

    /**
     * Shifting the block center to the origin first makes the facing rotation turn the model in
     * place instead of swinging it around a block corner.
     */
    private static void rotateAroundCenter(
            final Vector3f position,
            final Matrix4f transform
    ) {
        position.sub(0.5F, 0.5F, 0.5F);
        transform.transformPosition(position);
        position.add(0.5F, 0.5F, 0.5F);
    }

    /**
     * Finds the axis-aligned box around every corner of every element after that element's own
     * rotation, in block units. Returns the box center and a uniform scale that sets the longest
     * side to 0.96 of a block. Example: corners spanning 0 to 2 on X, with less elsewhere, give
     * scale 0.48 and center X 1, so X maps to 0.02 through 0.98. A zero-size box keeps scale 1
     * rather than dividing by zero.
     */
    private static Bounds calculateBounds(final List<Element> elements) {
        final Vector3f minimum = new Vector3f(Float.POSITIVE_INFINITY);
        final Vector3f maximum = new Vector3f(Float.NEGATIVE_INFINITY);

        for (final Element element : elements) {
            // The three low bits of the corner number choose from or to for X, Y and Z, so 0 to 7
            // covers all eight corners; corner 5 (binary 101) takes to.x, from.y and to.z.
            for (int corner = 0; corner < 8; corner++) {
                final Vector3f position = new Vector3f(
                        (corner & 1) == 0 ? element.from().x() : element.to().x(),
                        (corner & 2) == 0 ? element.from().y() : element.to().y(),
                        (corner & 4) == 0 ? element.from().z() : element.to().z()
                ).div(16.0F);

                applyElementRotation(position, element.rotation());
                minimum.min(position);
                maximum.max(position);
            }
        }

        final float largestSpan = Math.max(
                maximum.x - minimum.x,
                Math.max(maximum.y - minimum.y, maximum.z - minimum.z)
        );
        final float scale = largestSpan > 0.0F ? 0.96F / largestSpan : 1.0F;
        return new Bounds(
                (minimum.x + maximum.x) * 0.5F,
                (minimum.y + maximum.y) * 0.5F,
                (minimum.z + maximum.z) * 0.5F,
                scale
        );
    }

    /**
     * Moves the bounds center onto the block center and scales uniformly about it, so proportions
     * are kept and the model stays centered. With the empty source's bounds (center 0.5, scale 1),
     * positions are left unchanged.
     */
    private static void fitToUnitBlock(
            final Vector3f position,
            final Bounds bounds
    ) {
        position.sub(bounds.centerX(), bounds.centerY(), bounds.centerZ())
                .mul(bounds.scale())
                .add(0.5F, 0.5F, 0.5F);
    }

    /**
     * Any failure ends in the EMPTY source after logging, which makes create use the fallback for
     * every state. Failures include a missing resource, bad JSON, or a missing required array or
     * object such as elements, faces, from, to or uv.
     */
    private static ModelSource loadSource() {
        try (InputStream stream = CustomStickyPistonModel.class.getResourceAsStream(SOURCE)) {
            if (stream == null) {
                EmberAdjustablePistons.LOGGER.error(
                        "Missing supplied sticky piston model source: {}",
                        SOURCE
                );
                return ModelSource.EMPTY;
            }

            final JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)
            ).getAsJsonObject();

            // Bounds are computed from all elements, base or not, so an extended piston keeps the
            // same scale and position as a retracted one.
            final List<Element> elements = readElements(root.getAsJsonArray("elements"));
            final Set<Integer> baseElements = readBaseElementIndexes(root.getAsJsonArray("groups"));
            return new ModelSource(
                    List.copyOf(elements),
                    Set.copyOf(baseElements),
                    calculateBounds(elements)
            );
        } catch (final Exception exception) {
            EmberAdjustablePistons.LOGGER.error(
                    "Unable to read supplied sticky piston model source",
                    exception
            );
            return ModelSource.EMPTY;
        }
    }

    /**
     * Face keys that Direction.byName does not recognize are skipped, and a face's UV rotation
     * defaults to 0 when absent. The order of the returned list defines the element indexes that
     * the groups refer to.
     */
    private static List<Element> readElements(final JsonArray jsonElements) {
        final List<Element> elements = new ArrayList<>(jsonElements.size());
        for (final JsonElement jsonElement : jsonElements) {
            final JsonObject elementJson = jsonElement.getAsJsonObject();
            final Vector3f from = readVector(elementJson.getAsJsonArray("from"));
            final Vector3f to = readVector(elementJson.getAsJsonArray("to"));
            final Rotation rotation = readRotation(elementJson.getAsJsonObject("rotation"));

            final List<ElementFace> elementFaces = new ArrayList<>();
            final JsonObject faces = elementJson.getAsJsonObject("faces");
            for (final String name : faces.keySet()) {
                final Direction direction = Direction.byName(name);
                if (direction == null) {
                    continue;
                }

                final JsonObject faceJson = faces.getAsJsonObject(name);
                final JsonArray uvJson = faceJson.getAsJsonArray("uv");
                final int uvRotation = faceJson.has("rotation") ? faceJson.get("rotation").getAsInt() : 0;
                elementFaces.add(new ElementFace(
                        direction,
                        uvJson.get(0).getAsFloat(),
                        uvJson.get(1).getAsFloat(),
                        uvJson.get(2).getAsFloat(),
                        uvJson.get(3).getAsFloat(),
                        uvRotation
                ));
            }

            elements.add(new Element(from, to, rotation, List.copyOf(elementFaces)));
        }
        return elements;
    }

    /**
     * Accepts two shapes. One is the block-model form with a single axis and angle, where an axis
     * other than x or z counts as y and a missing angle counts as 0. The other gives separate x, y
     * and z angles. Returns null when there is no rotation object, and uses pivot (8,8,8), the
     * block center in pixels, when origin is absent.
     */
    private static Rotation readRotation(final JsonObject jsonRotation) {
        if (jsonRotation == null) {
            return null;
        }

        final Vector3f origin = jsonRotation.has("origin")
                ? readVector(jsonRotation.getAsJsonArray("origin"))
                : new Vector3f(8.0F, 8.0F, 8.0F);

        if (jsonRotation.has("axis")) {
            final float angle = jsonRotation.has("angle") ? jsonRotation.get("angle").getAsFloat() : 0.0F;
            return switch (jsonRotation.get("axis").getAsString()) {
                case "x" -> new Rotation(origin, angle, 0.0F, 0.0F);
                case "z" -> new Rotation(origin, 0.0F, 0.0F, angle);
                default -> new Rotation(origin, 0.0F, angle, 0.0F);
            };
        }

        return new Rotation(
                origin,
                jsonRotation.has("x") ? jsonRotation.get("x").getAsFloat() : 0.0F,
                jsonRotation.has("y") ? jsonRotation.get("y").getAsFloat() : 0.0F,
                jsonRotation.has("z") ? jsonRotation.get("z").getAsFloat() : 0.0F
        );
    }

    /**
     * Without a groups array, no index is marked as base, so an extended piston bakes no quads.
     */
    private static Set<Integer> readBaseElementIndexes(final JsonArray jsonGroups) {
        final Set<Integer> indexes = new HashSet<>();
        if (jsonGroups == null) {
            return indexes;
        }

        for (final JsonElement jsonGroup : jsonGroups) {
            collectBaseIndexes(jsonGroup.getAsJsonObject(), indexes);
        }
        return indexes;
    }

    /**
     * Searches the group tree for groups named base, ignoring case; everything beneath such a
     * group is collected by addChildIndexes, and this search does not descend further into it. In
     * other groups, numeric children are ignored and only nested group objects are searched.
     */
    private static void collectBaseIndexes(
            final JsonObject group,
            final Set<Integer> indexes
    ) {
        final String name = group.has("name") ? group.get("name").getAsString() : "";
        if ("base".equalsIgnoreCase(name)) {
            addChildIndexes(group.getAsJsonArray("children"), indexes);
            return;
        }

        final JsonArray children = group.getAsJsonArray("children");
        if (children == null) {
            return;
        }
        for (final JsonElement childElement : children) {
            if (childElement.isJsonObject()) {
                collectBaseIndexes(childElement.getAsJsonObject(), indexes);
            }
        }
    }

    /**
     * Adds every numeric child as an element index and recurses into nested groups, so elements in
     * subgroups of base also count as base. Indexes beyond the element list are stored but never
     * matched.
     */
    private static void addChildIndexes(
            final JsonArray children,
            final Set<Integer> indexes
    ) {
        if (children == null) {
            return;
        }

        for (final JsonElement child : children) {
            if (child.isJsonPrimitive() && child.getAsJsonPrimitive().isNumber()) {
                indexes.add(child.getAsInt());
            } else if (child.isJsonObject()) {
                addChildIndexes(child.getAsJsonObject().getAsJsonArray("children"), indexes);
            }
        }
    }

    /**
     * Reads the first three entries; a shorter array makes get throw, and loadSource catches that.
     */
    private static Vector3f readVector(final JsonArray array) {
        return new Vector3f(
                array.get(0).getAsFloat(),
                array.get(1).getAsFloat(),
                array.get(2).getAsFloat()
        );
    }

    private record ModelSource(
            List<Element> elements,
            Set<Integer> baseElements,
            Bounds bounds
    ) {
        /**
         * Center 0.5 with scale 1 makes fitToUnitBlock an identity; since the element list is
         * empty, create never bakes with this source.
         */
        private static final ModelSource EMPTY = new ModelSource(
                List.of(),
                Set.of(),
                new Bounds(0.5F, 0.5F, 0.5F, 1.0F)
        );
    }

    /**
     * Center is in block units before fitting; scale maps the largest span to 0.96 of a block.
     */
    private record Bounds(
            float centerX,
            float centerY,
            float centerZ,
            float scale
    ) {
    }

    /**
     * from and to are in pixels (sixteenths of a block); rotation may be null.
     */
    private record Element(
            Vector3fc from,
            Vector3fc to,
            Rotation rotation,
            List<ElementFace> faces
    ) {
    }

    private record Rotation(
            Vector3fc origin,
            float x,
            float y,
            float z
    ) {
        /**
         * Uses exact zero comparison, so a rotation whose angles are all 0 is skipped whatever its
         * origin.
         */
        private boolean isIdentity() {
            return this.x == 0.0F && this.y == 0.0F && this.z == 0.0F;
        }
    }

    /**
     * UV bounds are in texture pixels from 0 to 16; uvRotation is the raw JSON value passed to
     * Quadrant.parseJson.
     */
    private record ElementFace(
            Direction direction,
            float minU,
            float minV,
            float maxU,
            float maxV,
            int uvRotation
    ) {
    }

    private record ModelPart(
            List<BakedQuad> quads,
            Material.Baked particleMaterial,
            int materialFlags
    ) implements BlockStateModelPart {
        /**
         * All quads are reported under the null direction, and an empty list under every face
         * direction.
         */
        @Override
        public List<BakedQuad> getQuads(final Direction direction) {
            return direction == null ? this.quads : Collections.emptyList();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return true;
        }
    }
}
