package com.hypixel.hytale.server.core.inventory;

/** Stand-in for the game server's item stack: an item id and a count. */
public class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() { return itemId; }

    @Override
    public String toString() { return quantity + " x " + itemId; }
}
