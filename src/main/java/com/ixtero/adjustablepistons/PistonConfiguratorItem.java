package com.ixtero.adjustablepistons;

import net.minecraft.world.item.Item;

/**
 * The Piston Configurator. It has no behaviour of its own: PistonSettingsPart's use-block callback
 * opens the piston menu when it is used on an adjustable piston.
 */
public final class PistonConfiguratorItem extends Item {
    /**
     * Nothing is overridden, so stack size and similar traits come only from the properties given.
     */
    public PistonConfiguratorItem(Properties properties) {
        super(properties);
    }
}
