// Stand-in for Minecraft's DrawableGizmoPrimitives: collects debug lines in world coordinates and hands them to a submit collector.
package net.minecraft.client.renderer.gizmos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

public class DrawableGizmoPrimitives {
    /** One line from one world point to another. */
    public record Line(Vec3 from, Vec3 to, int color, float width) {
    }

    private final List<Line> lines = new ArrayList<>();

    public DrawableGizmoPrimitives() {
    }

    public void addLine(Vec3 from, Vec3 to, int color, float width) {
        lines.add(new Line(from, to, color, width));
    }

    /** The lines added so far, in order. */
    public List<Line> lines() {
        return List.copyOf(lines);
    }

    /** Hands every line, in order, to the collector; the flag is passed along unchanged. */
    public void submit(SubmitNodeCollector collector, CameraRenderState camera, boolean flag) {
        for (Line line : lines) {
            collector.submitLine(line.from(), line.to(), line.color(), line.width(), flag);
        }
    }
}
