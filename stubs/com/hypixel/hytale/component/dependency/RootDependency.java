package com.hypixel.hytale.component.dependency;

import java.util.Set;

/** Stand-in for the game server's root dependency; the stand-in runs systems in the order they registered. */
public class RootDependency<S> implements Dependency<S> {
    public static <S> Set<Dependency<S>> lastSet() { return Set.of(new RootDependency<>()); }
}
