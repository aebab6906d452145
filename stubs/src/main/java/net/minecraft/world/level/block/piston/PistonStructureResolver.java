// Stand-in for Minecraft's PistonStructureResolver: finds the line of blocks a piston would move, within the push limit.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public class PistonStructureResolver {
    private final Level level;
    private final BlockPos pistonPos;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.extending = extending;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    /** Collects what moves; false when an immovable block or too long a line is in the way. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockState start = level.getBlockState(startPos);
        if (!start.isAir() && !isPushable(start, startPos)) {
            if (extending && start.getPistonPushReaction() == PushReaction.DESTROY) {
                toDestroy.add(startPos);
                return true;
            }
            return false;
        }
        return addBlockLine(startPos, pushDirection);
    }

    /**
     * Walks one straight line; Minecraft also adds blocks stuck to slime or honey blocks in the
     * line.
     */
    private boolean addBlockLine(BlockPos origin, Direction direction) {
        List<BlockPos> line = new ArrayList<>();
        BlockPos cursor = origin;
        while (true) {
            BlockState state = level.getBlockState(cursor);
            if (state.isAir()) {
                break;
            }
            if (cursor.equals(pistonPos)) {
                return false;
            }
            if (!isPushable(state, cursor)) {
                if (state.getPistonPushReaction() == PushReaction.DESTROY) {
                    toDestroy.add(cursor);
                    break;
                }
                return false;
            }
            line.add(cursor);
            if (line.size() > 12) {
                return false;
            }
            cursor = cursor.relative(direction);
        }
        toPush.addAll(line);
        return true;
    }

    /**
     * Has no build-height or world-border limit and reads only the BLOCK and DESTROY push
     * reactions, unlike Minecraft, where a PUSH_ONLY block cannot be pulled.
     */
    private boolean isPushable(BlockState state, BlockPos pos) {
        if (state.getPistonPushReaction() == PushReaction.BLOCK || state.getPistonPushReaction() == PushReaction.DESTROY) {
            return false;
        }
        if (state.getDestroySpeed(level, pos) == -1.0F || state.hasBlockEntity()) {
            return false;
        }
        return !(state.getBlock() instanceof PistonBaseBlock) || !state.getValue(PistonBaseBlock.EXTENDED);
    }

    public Direction getPushDirection() {
        return pushDirection;
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }
}
