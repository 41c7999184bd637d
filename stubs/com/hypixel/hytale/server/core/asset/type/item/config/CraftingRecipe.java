package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

/** Stand-in for the game server's crafting recipe: its outputs. */
public class CraftingRecipe {
    private final MaterialQuantity[] outputs;

    public CraftingRecipe(MaterialQuantity... outputs) { this.outputs = outputs; }

    public MaterialQuantity[] getOutputs() { return outputs; }
}
