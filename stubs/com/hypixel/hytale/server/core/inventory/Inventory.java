package com.hypixel.hytale.server.core.inventory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the game server's player inventory: only its hotbar. */
public class Inventory {
    private final Hotbar hotbar = new Hotbar();

    public Hotbar getHotbar() { return hotbar; }

    /** The stacks a player carries, in the order they came. */
    public static class Hotbar {
        private final List<ItemStack> stacks = new CopyOnWriteArrayList<>();

        public void addItemStack(ItemStack stack) { stacks.add(stack); }

        public List<ItemStack> getItemStacks() { return stacks; }
    }
}
