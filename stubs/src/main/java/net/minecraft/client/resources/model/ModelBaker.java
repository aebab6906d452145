// Stand-in for Minecraft's ModelBaker: what a model being baked can ask for, here its materials.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.sprite.MaterialBaker;

public interface ModelBaker {
    MaterialBaker materials();
}
