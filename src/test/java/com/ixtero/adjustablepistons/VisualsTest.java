/*
 * Bakes models and renders frames through a fresh test world to check what the player sees. It
 * covers the quads of the piston and bend models, the rotation and centre used to draw a turning
 * moving head, the outlines shown while a marker is held, and the arrow drawn over a long piston
 * while shears are held. Each test places blocks and pistons, ticks the server and calls the
 * client's render, then reads back quads, entity render states, submitted block models, outlines
 * or gizmo lines. The helpers at the end flatten a model into quads and corners and turn outlines
 * back into block positions.
 */
package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtero.adjustablepistons.client.MovingPistonBlockRenderState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.junit.jupiter.api.Test;

class VisualsTest {
    /**
     * Quad corners are in block units, where a full block spans 0 to 1, so 12 * PIXEL is 0.75, the
     * top of a 12-pixel base.
     */
    private static final float PIXEL = 1.0F / 16.0F;

    @Test
    void pistonModelsAreBakedFromTheEchoSources() {
        TestWorld world = TestWorld.create();
        BlockState up = EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON.defaultBlockState().setValue(PistonBaseBlock.FACING, Direction.UP);

        // Extended: only the base (y 4..16 pointing down) turned up to y 0..12, all with the base texture.
        List<BakedQuad> extended = quads(world.client.getModelManager().getBlockModel(up.setValue(PistonBaseBlock.EXTENDED, true)));
        // Six quads are one box, one quad per side.
        assertEquals(6, extended.size());
        for (BakedQuad quad : extended) {
            assertEquals(EmberAdjustablePistons.id("block/echo_piston_base"), quad.materialInfo().material().material().texture());
            // Each corner samples inside its own sprite.
            TextureAtlasSprite sprite = quad.materialInfo().material().sprite();
            for (long uv : new long[] {quad.packedUV0(), quad.packedUV1(), quad.packedUV2(), quad.packedUV3()}) {
                // u is read as float bits from the high 32 bits of the packed value; v is not
                // checked.
                float u = Float.intBitsToFloat((int) (uv >>> 32));
                // The 1.0E-6 slack lets a corner sit on a sprite edge despite float rounding.
                assertTrue(u >= sprite.getU(0.0F) - 1.0E-6F && u <= sprite.getU(1.0F) + 1.0E-6F, "u " + u);
            }
        }
        assertEquals(0.0F, minY(extended), 1.0E-5F);
        assertEquals(12 * PIXEL, maxY(extended), 1.0E-5F);

        // Retracted: the face is added on top.
        List<BakedQuad> retracted = quads(world.client.getModelManager().getBlockModel(up));
        // The six base quads plus six more for the face, which reaches the block top at 1.0.
        assertEquals(12, retracted.size());
        assertEquals(1.0F, maxY(retracted), 1.0E-5F);

        // A bend's horizontal arm (the fourth and fifth elements of its turn file) is moved down to the middle.
        BlockState bend = EmberAdjustablePistons.LONG_PISTON_BEND.defaultBlockState()
                .setValue(LongPistonBendBlock.ORIENTATION, BendOrientation.NORTH_UP);
        // Quads with any corner closer than one pixel to z = 0 are taken as the arm; y from 6 to
        // 10 pixels is a 4-pixel band centred on the block's middle at 8.
        List<BakedQuad> arm = quads(world.client.getModelManager().getBlockModel(bend)).stream()
                .filter(quad -> corners(quad).stream().anyMatch(corner -> corner.z() < PIXEL)).toList();
        // minY and maxY throw on an empty list, so this check gives the clearer failure first.
        assertFalse(arm.isEmpty());
        assertEquals(6 * PIXEL, minY(arm), 1.0E-5F);
        assertEquals(10 * PIXEL, maxY(arm), 1.0E-5F);
    }

    @Test
    void movingHeadIsDrawnWithItsBlockTurnedAboutItsCentre() {
        TestWorld world = TestWorld.create();
        // The arm turns up at the first marker, so the head swings while it moves there.
        BlockPos pos = world.piston(new BlockPos(40, 64, 40), Direction.EAST, 4);
        world.set(pos.relative(Direction.EAST, 2), EmberAdjustablePistons.AIR_ROUTE_MARKER);
        world.set(pos.relative(Direction.EAST, 2).above(), EmberAdjustablePistons.AIR_ROUTE_MARKER);
        // Set with UPDATE_ALL, the redstone block next to the piston's back powers it through the
        // neighbour update.
        world.set(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);

        // Up to 40 ticks are tried; each one looks for a moving entity carrying a real block that
        // has turned by more than 0.1, skipping heads that have barely started to swing.
        for (int tick = 0; tick < 40; tick++) {
            world.tick(1);
            MovingPistonBlockEntity head = world.level.getAllEntities().stream()
                    .filter(entity -> entity instanceof MovingPistonBlockEntity moving && !moving.blockState().isAir()
                            && moving.visualRotation().angle() > 0.1F)
                    .map(MovingPistonBlockEntity.class::cast).findFirst().orElse(null);
            if (head == null) {
                continue;
            }
            // One render returns the whole frame: the entity render states and the block models
            // submitted for drawing.
            GameRenderer.Frame frame = world.client.gameRenderer.render();
            MovingPistonBlockRenderState state = frame.entityStates().stream()
                    .filter(MovingPistonBlockRenderState.class::isInstance).map(MovingPistonBlockRenderState.class::cast)
                    .filter(candidate -> !candidate.blockModel.isEmpty()).findFirst().orElseThrow();
            assertTrue(head.blockState().is(EmberAdjustablePistons.LONG_PISTON_HEAD));
            // Same instance: the render state reuses the model the model manager holds for the
            // head's block state.
            assertSame(world.client.getModelManager().getBlockModel(head.blockState()), state.blockModel.model());
            assertTrue(state.rotation.equals(head.visualRotation(), 1.0E-5F));

            SubmitNodeCollector.SubmittedBlockModel drawn = frame.blockModels().stream()
                    .filter(model -> model.model() == state.blockModel.model()).findFirst().orElseThrow();
            // The submitted model keeps the entity's rotation, within a looser 1.0E-4.
            assertTrue(drawn.rotation().equals(head.visualRotation(), 1.0E-4F));
            // The centre is the entity position plus half a block on each axis, so the turn
            // happens about the block's middle, not its corner.
            assertTrue(drawn.worldCenter().distanceTo(head.position().add(0.5, 0.5, 0.5)) < 1.0E-6);
            return;
        }
        // Reached only when 40 ticks pass with no head turning past 0.1.
        throw new AssertionError("no turning head was seen");
    }

    @Test
    void heldMarkerOutlinesNearbyMarkersAndRescansEveryFiveTicksOrOnMoving() {
        TestWorld world = TestWorld.create();
        BlockPos center = new BlockPos(-80, 70, -80);
        // near is 16 blocks away on every axis and far is 17 away on x alone, which places the
        // range edge between them: 16 is in, 17 is out.
        BlockPos near = center.offset(-16, -16, 16);
        BlockPos far = center.offset(17, 0, 0);
        world.set(near, EmberAdjustablePistons.AIR_ROUTE_MARKER);
        world.set(far, EmberAdjustablePistons.AIR_ROUTE_MARKER);
        // The marker item in the off hand is enough to turn outlines on.
        world.hold(InteractionHand.OFF_HAND, EmberAdjustablePistons.AIR_ROUTE_MARKER_ITEM);
        // Standing in a new block scans at once.
        world.moveTo(Vec3.atBottomCenterOf(center.offset(0, 5, 0)));
        // The first tick scans from five blocks up; moving down then enters a new block, so the
        // next tick scans again from center.
        world.tick(1);
        world.moveTo(Vec3.atBottomCenterOf(center));
        world.tick(1);
        assertEquals(Set.of(near), outlined(world));

        // A marker placed later shows on the fifth tick after the scan.
        BlockPos later = center.offset(-2, 1, 0);
        world.set(later, EmberAdjustablePistons.AIR_ROUTE_MARKER);
        // Four ticks after the scan, the new marker is still not shown.
        world.tick(4);
        assertEquals(Set.of(near), outlined(world));
        world.tick(1);
        assertEquals(Set.of(near, later), outlined(world));

        // Moving one block east rescans at once: the far marker comes into range, the near one leaves it.
        world.moveTo(Vec3.atBottomCenterOf(center.relative(Direction.EAST)));
        // From x -79, near is now 17 blocks off on x and drops out, far is 16 off and comes in,
        // and later, 3 off, stays.
        world.tick(1);
        assertEquals(Set.of(later, far), outlined(world));

        // Without the marker in hand nothing is outlined.
        world.hold(InteractionHand.OFF_HAND, Items.SHEARS);
        // No tick runs in between, so the held item is checked at render time.
        assertEquals(Set.of(), outlined(world));
    }

    @Test
    void shearsShowAnArrowOverALookedAtLongPiston() {
        TestWorld world = TestWorld.create();
        // Length 5 draws an arrow; the length-1 piston beside it is used to show that none is
        // drawn for it.
        BlockPos pos = world.piston(new BlockPos(-37, 66, 23), Direction.NORTH, 5);
        BlockPos shortPiston = world.piston(new BlockPos(-35, 66, 23), Direction.NORTH, 1);
        world.moveTo(new Vec3(-36, 66, 26));
        world.hold(InteractionHand.MAIN_HAND, Items.SHEARS);

        // The length readout asks the server for the length; the next frame draws the arrow.
        world.lookAt(pos);
        world.client.gameRenderer.render();
        // The arrow appears in the second frame with no server tick between the frames.
        List<SubmitNodeCollector.Line> lines = world.client.gameRenderer.render().gizmoLines();
        assertEquals(6, lines.size());
        // atCenterOf gives (-36.5, 66.5, 23.5), so the arrow centre is at y 67.32; the tip lies
        // 0.17 toward negative z, which is the piston's NORTH facing.
        Vec3 center = Vec3.atCenterOf(pos).add(0.0, 0.82, 0.0);
        Vec3 tip = center.add(0.0, 0.0, -0.17);
        for (SubmitNodeCollector.Line line : lines) {
            // All six segments stay within 0.2 of the centre, so the arrow is small and sits above
            // the block.
            assertTrue(line.from().distanceTo(center) < 0.2 && line.to().distanceTo(center) < 0.2);
        }
        // Every segment ends at the tip.
        assertTrue(lines.stream().allMatch(line -> line.to().distanceTo(tip) < 1.0E-6 || line.from().distanceTo(tip) < 1.0E-6));

        world.lookAt(shortPiston);
        world.client.gameRenderer.render();
        // Two frames again, so any length reply has had its chance; a length of 1 still draws
        // nothing.
        assertEquals(List.of(), world.client.gameRenderer.render().gizmoLines());

        world.lookAt(pos);
        world.hold(InteractionHand.MAIN_HAND, Items.STONE);
        // Changing the held item clears the arrow in the very next frame.
        assertEquals(List.of(), world.client.gameRenderer.render().gizmoLines());
    }

    private static Set<BlockPos> outlined(TestWorld world) {
        // Adding 0.5 before containing turns a corner such as -96.0000001 into -95.5, which still
        // floors to -96, so float error cannot shift an outline into the neighbouring block.
        return world.client.gameRenderer.render().outlines().stream()
                .map(outline -> BlockPos.containing(outline.worldPosition().add(0.5, 0.5, 0.5))).collect(Collectors.toSet());
    }

    private static List<BakedQuad> quads(BlockStateModel model) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        // A fixed seed makes the choice among weighted model variants repeatable.
        model.collectParts(RandomSource.create(0L), parts);
        List<BakedQuad> quads = new ArrayList<>();
        for (BlockStateModelPart part : parts) {
            // A null direction asks only for the quads not tied to a cull face.
            quads.addAll(part.getQuads(null));
        }
        return quads;
    }

    private static List<Vector3fc> corners(BakedQuad quad) {
        return List.of(quad.position0(), quad.position1(), quad.position2(), quad.position3());
    }

    private static float minY(List<BakedQuad> quads) {
        // The lowest y over the four corners of every quad; an empty list throws
        // NoSuchElementException.
        return (float) quads.stream().flatMap(quad -> corners(quad).stream()).mapToDouble(Vector3fc::y).min().orElseThrow();
    }

    private static float maxY(List<BakedQuad> quads) {
        return (float) quads.stream().flatMap(quad -> corners(quad).stream()).mapToDouble(Vector3fc::y).max().orElseThrow();
    }
}
