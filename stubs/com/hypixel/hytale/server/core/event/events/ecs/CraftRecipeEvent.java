package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;

/** Stand-in for the game server's crafting events; {@link Pre} comes before the craft is done. */
public abstract class CraftRecipeEvent extends EcsEvent {
    private final CraftingRecipe craftedRecipe;

    protected CraftRecipeEvent(CraftingRecipe craftedRecipe) { this.craftedRecipe = craftedRecipe; }

    public CraftingRecipe getCraftedRecipe() { return craftedRecipe; }

    public static class Pre extends CraftRecipeEvent {
        public Pre(CraftingRecipe craftedRecipe) { super(craftedRecipe); }
    }
}
