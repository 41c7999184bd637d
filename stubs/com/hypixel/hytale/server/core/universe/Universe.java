package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the game server's universe: the worlds by name and the players online. */
public class Universe {
    private static volatile Universe instance = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    public static Universe get() { return instance; }

    /** A server start: no worlds, nobody online. */
    public static Universe reset() { return instance = new Universe(); }

    public Map<String, World> getWorlds() { return worlds; }

    public List<PlayerRef> getPlayers() { return players; }
}
