package com.hypixel.hytale.server.core.inventory;

/** Stand-in for the game server's material quantity: here only the item it names. */
public class MaterialQuantity {
    private final String itemId;

    public MaterialQuantity(String itemId) { this.itemId = itemId; }

    public String getItemId() { return itemId; }
}
