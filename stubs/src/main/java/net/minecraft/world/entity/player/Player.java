// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public double blockInteractionRange() {
        return 4.5;
    }

    /**
     * Fixed in this stub even while crouching, unlike Minecraft, which uses 1.27.
     */
    @Override
    public float getEyeHeight() {
        return 1.62F;
    }
}
