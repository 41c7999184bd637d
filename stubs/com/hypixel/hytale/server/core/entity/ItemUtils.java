package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

/** Stand-in for the game server's item helpers: a pick-up puts the stack into the player's inventory. */
public final class ItemUtils {
    private ItemUtils() {}

    public static void interactivelyPickupItem(Ref<EntityStore> ref, ItemStack stack, Vector3d origin, Store<EntityStore> store) {
        store.getComponent(ref, Player.getComponentType()).getInventory().getHotbar().addItemStack(stack);
    }
}
