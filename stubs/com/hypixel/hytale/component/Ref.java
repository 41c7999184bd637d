package com.hypixel.hytale.component;

/** Stand-in for the game server's entity reference: one entity of a {@link Store}. */
public class Ref<S> {
    private final Store<S> store;

    Ref(Store<S> store) { this.store = store; }

    public Store<S> getStore() { return store; }

    public boolean isValid() { return store.contains(this); }
}
