package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.SystemRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

/** Stand-in for the game server's plug-in base: data folder, logger, entity systems and the lifecycle the server calls. */
public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final PluginLogger logger = new PluginLogger(getClass().getSimpleName(), "INFO");
    private final SystemRegistry<EntityStore> entityStoreRegistry = new SystemRegistry<>();

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    public Path getDataDirectory() { return init.getDataDirectory(); }

    public PluginLogger getLogger() { return logger; }

    public SystemRegistry<EntityStore> getEntityStoreRegistry() { return entityStoreRegistry; }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}
}
