/*
 * In this stub, setBlock keeps only id and rotation and ignores type, filler and settings, while
 * id 0 clears the cell.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import org.joml.Vector3i;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game server's chunk: block id and rotation of each cell of a 32 x 32 column. */
public class WorldChunk {
    private final Ref<World> reference;
    private final Map<Vector3i, int[]> blocks = new ConcurrentHashMap<>();

    public WorldChunk(Store<World> chunkStore) {
        reference = chunkStore.addEntity();
        chunkStore.putComponent(reference, ChunkColumn.getComponentType(), new ChunkColumn(chunkStore));
    }

    public Ref<World> getReference() { return reference; }

    public int getBlock(int x, int y, int z) {
        int[] block = blocks.get(new Vector3i(x, y, z));
        return block == null ? 0 : block[0];
    }

    public void setBlock(int x, int y, int z, int id, BlockType type, int rotation, int filler, int settings) {
        if (id == 0) blocks.remove(new Vector3i(x, y, z));
        else blocks.put(new Vector3i(x, y, z), new int[]{id, rotation});
    }

    /** Position -> {block id, rotation}. */
    public Map<Vector3i, int[]> getBlocks() { return blocks; }
}
