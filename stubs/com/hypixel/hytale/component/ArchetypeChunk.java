package com.hypixel.hytale.component;

import java.util.List;

/** Stand-in for the game server's archetype chunk: the entities an event system is handed, by index. */
public class ArchetypeChunk<S> {
    private final List<Ref<S>> entities;

    public ArchetypeChunk(List<Ref<S>> entities) { this.entities = entities; }

    public <T> T getComponent(int index, ComponentType<S, T> type) {
        Ref<S> ref = entities.get(index);
        return ref.getStore().getComponent(ref, type);
    }
}
