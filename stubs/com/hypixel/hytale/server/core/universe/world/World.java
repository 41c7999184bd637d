package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for the game server's world: its chunks (all loaded unless unloaded), entities and own thread. */
public class World {
    private final String name;
    private final EntityStore entityStore = new EntityStore(this);
    private final Store<World> chunkStore = new Store<>(this);
    private final Map<Long, WorldChunk> chunks = new ConcurrentHashMap<>();
    private final Set<Long> unloaded = ConcurrentHashMap.newKeySet();
    private final ExecutorService thread;

    public World(String name) {
        this.name = name;
        thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "world-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() { return name; }

    public EntityStore getEntityStore() { return entityStore; }

    /** Runs the task on the world's thread, after those handed in before it. */
    public void execute(Runnable task) { thread.execute(task); }

    /** The chunk at a ChunkUtil index, or null while it is unloaded. */
    public WorldChunk getChunkIfLoaded(long index) {
        // Makes an empty chunk for any index not marked unloaded, whereas the server returns only
        // chunks already loaded.
        return unloaded.contains(index) ? null : chunks.computeIfAbsent(index, i -> new WorldChunk(chunkStore));
    }

    public void setLoaded(long index, boolean loaded) {
        if (loaded) unloaded.remove(index);
        else unloaded.add(index);
    }

    /** Every chunk, loaded or not. */
    public Collection<WorldChunk> getChunks() { return chunks.values(); }
}
