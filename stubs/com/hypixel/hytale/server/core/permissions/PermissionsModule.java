package com.hypixel.hytale.server.core.permissions;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game server's permissions: answers from the permissions the console granted. */
public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();
    private final Set<String> granted = ConcurrentHashMap.newKeySet();

    public static PermissionsModule get() { return INSTANCE; }

    public void grant(UUID uuid, String permission) { granted.add(uuid + " " + permission); }

    public boolean hasPermission(UUID uuid, String permission) { return granted.contains(uuid + " " + permission); }
}
