package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** Stand-in for the game server's block type asset: a name in the block asset map. */
public class BlockType {
    private static final AssetMap<BlockType> ASSETS = new AssetMap<>();

    public static AssetMap<BlockType> getAssetMap() { return ASSETS; }
}
