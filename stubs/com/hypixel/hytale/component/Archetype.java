package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

/** Stand-in for the game server's archetype: here only the empty one, used as a query that asks for nothing. */
public class Archetype<S> implements Query<S> {
    public static <S> Archetype<S> empty() { return new Archetype<>(); }
}
