// Stand-in for Minecraft's SoundEvents: the piston sounds.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent PISTON_EXTEND = new SoundEvent(Identifier.parse("block.piston.extend"));
    public static final SoundEvent PISTON_CONTRACT = new SoundEvent(Identifier.parse("block.piston.contract"));

    private SoundEvents() {
    }
}
