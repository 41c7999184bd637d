package com.hypixel.hytale.component;

/** Stand-in for the game server's command buffer, handed to event systems; the plug-in queues nothing on it. */
public class CommandBuffer<S> {
}
