package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the game server's system registry: hands each event to the registered systems of its class. */
public class SystemRegistry<S> {
    private final List<EntityEventSystem<S, ?>> systems = new CopyOnWriteArrayList<>();

    public void registerSystem(EntityEventSystem<S, ?> system) { systems.add(system); }

    /** Runs the event through every system, with the acting entity at index 0 of the chunk. */
    public <E> E dispatch(Ref<S> actor, E event) {
        ArchetypeChunk<S> chunk = new ArchetypeChunk<>(List.of(actor));
        for (EntityEventSystem<S, ?> system : systems) system.dispatch(chunk, actor.getStore(), event);
        return event;
    }
}
