package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** Stand-in for the game server's fluid asset: a name in the fluid asset map and its maximum level. */
public class Fluid {
    private static final AssetMap<Fluid> ASSETS = new AssetMap<>();
    private final int maxFluidLevel;

    public Fluid(int maxFluidLevel) { this.maxFluidLevel = maxFluidLevel; }

    public static AssetMap<Fluid> getAssetMap() { return ASSETS; }

    public int getMaxFluidLevel() { return maxFluidLevel; }
}
