package com.ixtero.adjustablepistons;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A fresh stand-in world per test, started as the launcher starts the program: the mod's entrypoints
 * run once per JVM, then each world gets its own server, level, player and bound client.
 */
final class TestWorld {
    /**
     * A bare test world: a server, its overworld, its one player and the client, plus short
     * helpers that act on both sides.
     */
    final MinecraftServer server;
    final ServerLevel level;
    final ServerPlayer player;
    /**
     * The client is a single shared instance; each new world binds it to that world.
     */
    final Minecraft client = Minecraft.getInstance();

    private TestWorld(MinecraftServer server) {
        this.server = server;
        this.level = server.overworld();
        // The world is created with exactly one player, so the first player is the one the tests
        // drive.
        this.player = server.getPlayers().getFirst();
    }

    static TestWorld create() {
        try {
            // A fresh temporary folder for tests that never reload; tests that reload pass their
            // own folder.
            return create(Files.createTempDirectory("ember-world"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static TestWorld create(Path folder) {
        // Called on every create; entrypoints run only once per JVM, so repeat calls must leave
        // the registries unchanged.
        Launcher.startMods();
        return new TestWorld(Launcher.createWorld(folder));
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            Launcher.tick(server);
        }
    }

    void set(BlockPos pos, Block block) {
        set(pos, block.defaultBlockState());
    }

    void set(BlockPos pos, BlockState state) {
        // UPDATE_ALL notifies neighbours, so a redstone block placed here powers the piston beside
        // it.
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    BlockState get(BlockPos pos) {
        return level.getBlockState(pos);
    }

    /** An adjustable sticky piston with the given facing and stored length, as the menu stores it. */
    BlockPos piston(BlockPos pos, Direction facing, int length) {
        set(pos, EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON.defaultBlockState().setValue(PistonBaseBlock.FACING, facing));
        // The position's capacity limit goes in as the third argument, as the menu stores lengths.
        PistonLengthData.get(level).setLength(pos, length, PistonCapacityData.get(level).getLimit(pos));
        return pos;
    }

    /** Puts the player, on both sides, at the position. */
    void moveTo(Vec3 position) {
        player.setPos(position);
        // Server and client each keep their own player, and the tests compare both, so both are
        // moved.
        client.player.setPos(position.x, position.y, position.z);
    }

    /** The player holds the item in the hand, on both sides. */
    void hold(InteractionHand hand, ItemLike item) {
        player.setItemInHand(hand, new ItemStack(item));
        // Each side gets its own ItemStack, so the two hands never share one stack object.
        client.player.setItemInHand(hand, new ItemStack(item));
    }

    /** The client's crosshair rests on the top face of the block. */
    void lookAt(BlockPos pos) {
        // Sets the hit result directly with no ray cast; the hit point is the block's centre and
        // the face is up.
        client.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** The text of the player's action-bar messages, newest last. */
    java.util.List<String> actionBar() {
        return player.actionBarMessages().stream().map(net.minecraft.network.chat.Component::getString).toList();
    }
}
