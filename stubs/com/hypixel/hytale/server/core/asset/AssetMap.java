package com.hypixel.hytale.server.core.asset;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the game server's asset map: assets by name and index, index 0 the empty one; an unknown name gives -1. */
public class AssetMap<T> {
    private final List<String> names = new CopyOnWriteArrayList<>();
    private final List<T> assets = new CopyOnWriteArrayList<>();

    public void add(String name, T asset) {
        names.add(name);
        assets.add(asset);
    }

    public int getIndex(String name) { return names.indexOf(name); }

    public T getAsset(int index) { return index >= 0 && index < assets.size() ? assets.get(index) : null; }

    public T getAsset(String name) { return getAsset(getIndex(name)); }

    public String getName(int index) { return index >= 0 && index < names.size() ? names.get(index) : "?" + index; }
}
