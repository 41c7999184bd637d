package com.hypixel.hytale.component;

/** Stand-in for the game server's component type: the key a {@link Store} keeps a component under. */
public class ComponentType<S, T> {
}
