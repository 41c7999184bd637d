/*
 * Keeps a player's entity ref, name and id, and sendMessage in this stub only prints the message
 * to standard output.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** Stand-in for the game server's player reference: a player's name, id and entity; messages print to the console. */
public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();
    private final Ref<EntityStore> reference;
    private final String username;
    private final UUID uuid;

    public PlayerRef(Ref<EntityStore> reference, String username, UUID uuid) {
        this.reference = reference;
        this.username = username;
        this.uuid = uuid;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public Ref<EntityStore> getReference() { return reference; }

    public String getUsername() { return username; }

    public UUID getUuid() { return uuid; }

    public <T> T getComponent(ComponentType<EntityStore, T> type) { return reference.getStore().getComponent(reference, type); }

    public void sendMessage(Message message) { System.out.println("[to " + username + "] " + message); }
}
