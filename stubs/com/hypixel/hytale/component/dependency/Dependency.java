package com.hypixel.hytale.component.dependency;

/** Stand-in for the game server's system ordering dependency. */
public interface Dependency<S> {
}
