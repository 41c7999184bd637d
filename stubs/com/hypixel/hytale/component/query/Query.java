package com.hypixel.hytale.component.query;

/** Stand-in for the game server's entity query. */
public interface Query<S> {
}
