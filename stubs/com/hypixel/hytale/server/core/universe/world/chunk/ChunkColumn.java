/*
 * In this stub, getSection creates each section on first request as a chunk-store entity holding
 * an empty FluidSection, for any sectionY.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game server's chunk column: the chunk's sections, entities of the chunk store holding a FluidSection. */
public class ChunkColumn {
    private static final ComponentType<World, ChunkColumn> TYPE = new ComponentType<>();
    private final Store<World> store;
    private final Map<Integer, Ref<World>> sections = new ConcurrentHashMap<>();

    public ChunkColumn(Store<World> store) { this.store = store; }

    public static ComponentType<World, ChunkColumn> getComponentType() { return TYPE; }

    public Ref<World> getSection(int sectionY) {
        return sections.computeIfAbsent(sectionY, y -> {
            Ref<World> ref = store.addEntity();
            store.putComponent(ref, FluidSection.getComponentType(), new FluidSection());
            return ref;
        });
    }

    public Collection<Ref<World>> getSections() { return sections.values(); }
}
