package de.fenmenex.fountain;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;

import javax.annotation.Nullable;

/**
 * The world calls the plug-in makes: chunk look-up, block read, fluid read and block write. A read
 * or write in a chunk that is not loaded throws; the callers look the chunk up first.
 */
final class WorldAccess {
    private WorldAccess() {}

    /** The loaded chunk at a ChunkUtil chunk index, or null when it is not loaded. */
    @Nullable
    static WorldChunk getNonTickingChunk(World world, long chunkIndex) {
        // Chunks are indexed by x and z only, so every y in a column maps to the same chunk.
        return world.getChunkIfLoaded(chunkIndex);
    }

    /** Block id at the position, 0 = air. */
    static int getBlock(World world, int x, int y, int z) {
        return loadedChunk(world, x, z).getBlock(x, y, z);
    }

    /** Fluid id at the position, read from the FluidSection that FenmenexFountain.setFluid writes. */
    static int getFluidId(World world, int x, int y, int z) {
        Ref chunkRef = loadedChunk(world, x, z).getReference();
        Store chunkStore = chunkRef.getStore();
        ChunkColumn cc = (ChunkColumn) chunkStore.getComponent(chunkRef, ChunkColumn.getComponentType());
        // Sections stack by height, so the section is chosen from y alone; x and z have already
        // chosen the chunk.
        Ref sectionRef = cc.getSection(ChunkUtil.chunkCoordinate(y));
        return ((FluidSection) chunkStore.getComponent(sectionRef, FluidSection.getComponentType())).getFluidId(x, y, z);
    }

    static void setBlock(World world, int x, int y, int z, int id, BlockType type, int rotation, int filler, int settings) {
        loadedChunk(world, x, z).setBlock(x, y, z, id, type, rotation, filler, settings);
    }

    private static WorldChunk loadedChunk(World world, int x, int z) {
        // The chunk index comes from the block's x and z, so a block at x 64 lies in a different
        // chunk from one at x 63.
        WorldChunk chunk = getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(x, z));
        // This fails with the block column in the message instead of letting a null chunk fail
        // further on.
        if (chunk == null) throw new IllegalStateException("chunk not loaded at " + x + "," + z);
        return chunk;
    }
}
