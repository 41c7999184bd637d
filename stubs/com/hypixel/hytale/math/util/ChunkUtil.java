package com.hypixel.hytale.math.util;

/** Stand-in for the game server's chunk arithmetic: chunks and sections are 32 blocks wide. */
public final class ChunkUtil {
    private ChunkUtil() {}

    public static int chunkCoordinate(int block) { return block >> 5; }

    public static long indexChunkFromBlock(int x, int z) {
        return ((long) chunkCoordinate(x) << 32) | (chunkCoordinate(z) & 0xffffffffL);
    }
}
