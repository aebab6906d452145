// Stand-in for Fabric API's EntityRendererRegistry: which renderer provider draws each entity type.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRendererRegistry() {
    }

    /** Registers the provider for the type; a later registration for the same type replaces it. */
    public static synchronized <E extends Entity> void register(EntityType<? extends E> entityType, EntityRendererProvider<E> provider) {
        PROVIDERS.put(entityType, provider);
    }

    /** The provider registered for the type, or null. */
    public static synchronized EntityRendererProvider<?> providerFor(EntityType<?> entityType) {
        return PROVIDERS.get(entityType);
    }
}
