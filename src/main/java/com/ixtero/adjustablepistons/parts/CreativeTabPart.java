/*
 * Registers the mod's creative inventory tab under the key "main" in the mod's namespace. It has a
 * translated title, the adjustable sticky piston as its icon, and four listed items.
 */
package com.ixtero.adjustablepistons.parts;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.hub.ModPart;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class CreativeTabPart implements ModPart {
    /**
     * Built once and reused, so the key used to register the tab stays the same for the life of
     * the class.
     */
    private static final ResourceKey<CreativeModeTab> TAB_KEY = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB,
            EmberAdjustablePistons.id("main")
    );

    @Override
    public String id() {
        return "creative-tab";
    }

    @Override
    public void initialize() {
        Registry.register(
                BuiltInRegistries.CREATIVE_MODE_TAB,
                TAB_KEY,
                FabricCreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.ember_adjustable_pistons.main"))
                        .icon(() -> new ItemStack(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON_ITEM))
                        .displayItems((parameters, output) -> {
                            // Items appear in the tab in the order they are accepted here, so the
                            // tab lists exactly these four.
                            output.accept(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON_ITEM);
                            output.accept(EmberAdjustablePistons.AIR_ROUTE_MARKER_ITEM);
                            output.accept(EmberAdjustablePistons.PISTON_CONFIGURATOR);
                            output.accept(EmberAdjustablePistons.STRUCTURE_BONDING_TOOL);
                        })
                        .build()
        );
    }
}
