// Stand-in for Fabric API's PlayerLookup: the players near a point.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    /** Players whose position lies within the distance of the block's centre. */
    public static Collection<ServerPlayer> around(ServerLevel level, Vec3i pos, double distance) {
        Collection<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - (pos.getX() + 0.5);
            double dy = player.getY() - (pos.getY() + 0.5);
            double dz = player.getZ() - (pos.getZ() + 0.5);
            if (dx * dx + dy * dy + dz * dz <= distance * distance) {
                near.add(player);
            }
        }
        return near;
    }
}
