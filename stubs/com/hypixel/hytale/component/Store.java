package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game server's component store: components kept per {@link Ref}. */
public class Store<S> {
    private final S externalData;
    private final Map<Ref<S>, Map<ComponentType<S, ?>, Object>> components = new ConcurrentHashMap<>();

    public Store(S externalData) { this.externalData = externalData; }

    public S getExternalData() { return externalData; }

    public Ref<S> addEntity() {
        Ref<S> ref = new Ref<>(this);
        components.put(ref, new ConcurrentHashMap<>());
        return ref;
    }

    public <T> void putComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        components.get(ref).put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        Map<ComponentType<S, ?>, Object> of = components.get(ref);
        return of == null ? null : (T) of.get(type);
    }

    boolean contains(Ref<S> ref) { return components.containsKey(ref); }
}
