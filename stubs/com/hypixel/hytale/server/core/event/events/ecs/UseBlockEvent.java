package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

/** Stand-in for the game server's event of a player using the block at a position. */
public class UseBlockEvent extends EcsEvent {
    private final Vector3i targetBlock;

    public UseBlockEvent(Vector3i targetBlock) { this.targetBlock = targetBlock; }

    public Vector3i getTargetBlock() { return targetBlock; }
}
