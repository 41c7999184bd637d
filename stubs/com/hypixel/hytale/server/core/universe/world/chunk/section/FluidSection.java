package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.World;
import org.joml.Vector3i;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game server's fluid section: fluid id and level of each cell of one 32-high chunk section. */
public class FluidSection {
    private static final ComponentType<World, FluidSection> TYPE = new ComponentType<>();
    private final Map<Vector3i, int[]> fluids = new ConcurrentHashMap<>();

    public static ComponentType<World, FluidSection> getComponentType() { return TYPE; }

    public void setFluid(int x, int y, int z, int fluidId, byte level) {
        if (fluidId == 0) fluids.remove(new Vector3i(x, y, z));
        else fluids.put(new Vector3i(x, y, z), new int[]{fluidId, level});
    }

    public int getFluidId(int x, int y, int z) {
        int[] fluid = fluids.get(new Vector3i(x, y, z));
        return fluid == null ? 0 : fluid[0];
    }

    /** Position -> {fluid id, level}. */
    public Map<Vector3i, int[]> getFluids() { return fluids; }
}
