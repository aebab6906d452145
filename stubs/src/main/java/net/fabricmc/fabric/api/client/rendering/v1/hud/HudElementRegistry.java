// Stand-in for Fabric API's HudElementRegistry: the ordered HUD layers; the game's own layers are present and draw nothing here.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public interface HudElementRegistry {
    /**
     * Puts the element directly after the layer named before (ahead of anything attached there
     * earlier). The anchor must be present and the id new.
     */
    static void attachElementAfter(Identifier before, Identifier id, HudElement element) {
        Layers.attachAfter(before, id, element);
    }

    /** Draws every layer in order. */
    static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Layers.extractAll(graphics, deltaTracker);
    }

    /** Holds the layer list. */
    final class Layers {
        private record Layer(Identifier id, HudElement element) {
        }

        private static final HudElement VANILLA = (graphics, deltaTracker) -> {
        };
        /**
         * Only three game layers, each drawing nothing; Fabric API names many more, each drawing
         * its part.
         */
        private static final List<Layer> LAYERS = new ArrayList<>(List.of(
                new Layer(VanillaHudElements.CROSSHAIR, VANILLA),
                new Layer(VanillaHudElements.HOTBAR, VANILLA),
                new Layer(VanillaHudElements.CHAT, VANILLA)));

        private Layers() {
        }

        private static synchronized void attachAfter(Identifier before, Identifier id, HudElement element) {
            int anchor = indexOf(before);
            if (anchor < 0) {
                throw new IllegalArgumentException("No HUD layer " + before);
            }
            if (indexOf(id) >= 0) {
                throw new IllegalArgumentException("HUD layer " + id + " is already registered");
            }
            LAYERS.add(anchor + 1, new Layer(id, element));
        }

        private static int indexOf(Identifier id) {
            for (int i = 0; i < LAYERS.size(); i++) {
                if (LAYERS.get(i).id().equals(id)) {
                    return i;
                }
            }
            return -1;
        }

        private static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
            List<Layer> layers;
            synchronized (Layers.class) {
                layers = List.copyOf(LAYERS);
            }
            for (Layer layer : layers) {
                layer.element().extractRenderState(graphics, deltaTracker);
            }
        }
    }
}
