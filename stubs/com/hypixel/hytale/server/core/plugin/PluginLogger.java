package com.hypixel.hytale.server.core.plugin;

/** Stand-in for the game server's plug-in logger: prints each line to the console with its level. */
public class PluginLogger {
    private final String name;
    private final String level;

    PluginLogger(String name, String level) {
        this.name = name;
        this.level = level;
    }

    public PluginLogger atWarning() { return new PluginLogger(name, "WARNING"); }

    public PluginLogger atInfo() { return new PluginLogger(name, "INFO"); }

    public void log(String message) { System.out.println("[" + level + "] [" + name + "] " + message); }
}
