package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** Stand-in for the game server's entity event system: handles the events of one class. */
public abstract class EntityEventSystem<S, E> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) { this.eventType = eventType; }

    public abstract void handle(int index, ArchetypeChunk<S> archetypeChunk, Store<S> store, CommandBuffer<S> cb, E event);

    public abstract Query<S> getQuery();

    public abstract Set<Dependency<S>> getDependencies();

    public void dispatch(ArchetypeChunk<S> chunk, Store<S> store, Object event) {
        if (eventType.isInstance(event)) handle(0, chunk, store, new CommandBuffer<>(), eventType.cast(event));
    }
}
