package com.hypixel.hytale.server.core.event.events.ecs;

/** Stand-in for the game server's entity events: the server applies one only when no system cancelled it. */
public abstract class EcsEvent {
    private volatile boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
