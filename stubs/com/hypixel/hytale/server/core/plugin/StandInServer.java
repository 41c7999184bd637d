package com.hypixel.hytale.server.core.plugin;

import com.google.gson.Gson;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.EcsEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start of the stand-in game server (not the game's own): loads the plug-in that manifest.json
 * names into one world, then hands it one player action a line (README.md lists them), as the
 * server would. The world's cells are kept in the data folder's world.txt between starts.
 */
public class StandInServer {
    static {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StandInServer.class.getResourceAsStream("/assets.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+");
                if (w[0].equals("block")) BlockType.getAssetMap().add(w[1], new BlockType());
                if (w[0].equals("fluid")) Fluid.getAssetMap().add(w[1], new Fluid(Integer.parseInt(w[2])));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read assets.txt", e);
        }
    }

    public final World world = new World("default");
    public final JavaPlugin plugin;
    private final Path dataDirectory;
    private final Map<String, Ref<EntityStore>> players = new ConcurrentHashMap<>();

    public StandInServer(Path dataDirectory) throws Exception {
        this.dataDirectory = dataDirectory;
        Universe.reset().getWorlds().put(world.getName(), world);
        Path saved = dataDirectory.resolve("world.txt");
        if (Files.exists(saved)) for (String line : Files.readAllLines(saved)) run(line);
        Map<?, ?> manifest;
        try (Reader in = new InputStreamReader(getClass().getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            manifest = new Gson().fromJson(in, Map.class);
        }
        plugin = (JavaPlugin) Class.forName((String) manifest.get("Main"))
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory));
        plugin.setup();
        plugin.start();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.trim());
            try {
                server.run(line);
            } catch (RuntimeException e) {
                System.out.println("cannot do that: " + e);
            }
            Thread.sleep(800); // the plug-in's delayed work (50-600 ms) lands before the next line
        }
        server.stop();
    }

    /** One console line: a player action, a change to the world, or a look at it. */
    public void run(String line) throws InterruptedException {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "place": {
                Vector3i at = at(w, 3);
                boolean standsAside = w.length > 7;
                player(w[1], standsAside ? Double.parseDouble(w[6]) : at.x + 0.5, at.y,
                        standsAside ? Double.parseDouble(w[7]) : at.z - 2.5);
                fire(w[1], new PlaceBlockEvent(new ItemStack(w[2], 1), at), () -> setBlock(at, w[2], 0));
                break;
            }
            case "break": {
                Vector3i at = at(w, 2);
                fire(w[1], new BreakBlockEvent(at), () -> setBlock(at, "Empty", 0));
                break;
            }
            case "use":
                fire(w[1], new UseBlockEvent(at(w, 2)), () -> {});
                break;
            case "craft": {
                List<String> items = Arrays.asList(w).subList(2, w.length);
                CraftRecipeEvent event = fire(w[1], new CraftRecipeEvent.Pre(new CraftingRecipe(
                        items.stream().map(MaterialQuantity::new).toArray(MaterialQuantity[]::new))),
                        () -> items.forEach(item -> inventory(w[1]).add(new ItemStack(item, 1))));
                System.out.println(w[1] + (event.isCancelled() ? " may not craft " : " crafts ") + items);
                break;
            }
            case "block":
                if (BlockType.getAssetMap().getIndex(w[4]) < 0) throw new IllegalArgumentException("unknown block " + w[4]);
                onWorld(() -> setBlock(at(w, 1), w[4], w.length > 5 ? Integer.parseInt(w[5]) : 0));
                break;
            case "fluid":
                onWorld(() -> setFluid(at(w, 1), w[4], w.length > 5 ? Integer.parseInt(w[5]) : -1));
                break;
            case "op":
                PermissionsModule.get().grant(playerRef(w[1]).getUuid(), "*");
                break;
            case "unload":
            case "load":
                world.setLoaded(ChunkUtil.indexChunkFromBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2])), w[0].equals("load"));
                break;
            case "wait":
                Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                break;
            case "show":
                cells().forEach(System.out::println);
                break;
            case "inv":
                System.out.println(w[1] + " has " + inventory(w[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + w[0]);
        }
    }

    /** The plug-in's shutdown, then the world's cells saved for the next start. */
    public void stop() throws Exception {
        plugin.shutdown();
        Files.createDirectories(dataDirectory);
        Files.write(dataDirectory.resolve("world.txt"), cells());
    }

    /** Every non-air cell, lowest first, as the console line that sets it; read on the world's thread. */
    public List<String> cells() {
        return CompletableFuture.supplyAsync(this::readCells, world::execute).join();
    }

    private List<String> readCells() {
        Map<Vector3i, List<String>> cells = new TreeMap<>(Comparator.comparingInt((Vector3i v) -> v.y)
                .thenComparingInt(v -> v.z).thenComparingInt(v -> v.x));
        for (WorldChunk chunk : world.getChunks()) {
            chunk.getBlocks().forEach((p, b) -> cells.computeIfAbsent(p, k -> new ArrayList<>())
                    .add("block " + p.x + " " + p.y + " " + p.z + " " + BlockType.getAssetMap().getName(b[0]) + " " + b[1]));
            Store<World> store = chunk.getReference().getStore();
            for (Ref<World> section : store.getComponent(chunk.getReference(), ChunkColumn.getComponentType()).getSections()) {
                store.getComponent(section, FluidSection.getComponentType()).getFluids().forEach((p, f) -> cells
                        .computeIfAbsent(p, k -> new ArrayList<>())
                        .add("fluid " + p.x + " " + p.y + " " + p.z + " " + Fluid.getAssetMap().getName(f[0]) + " " + f[1]));
            }
        }
        List<String> lines = new ArrayList<>();
        cells.values().forEach(lines::addAll);
        return lines;
    }

    public List<ItemStack> inventory(String name) {
        return playerRef(name).getComponent(Player.getComponentType()).getInventory().getHotbar().getItemStacks();
    }

    /** Hands the event to the plug-in's systems on the world's thread, then applies it unless cancelled. */
    private <E extends EcsEvent> E fire(String name, E event, Runnable apply) {
        Ref<EntityStore> actor = player(name, Double.NaN, 0, 0);
        onWorld(() -> {
            plugin.getEntityStoreRegistry().dispatch(actor, event);
            if (!event.isCancelled()) apply.run();
        });
        return event;
    }

    private void onWorld(Runnable task) {
        CompletableFuture.runAsync(task, world::execute).join();
    }

    private PlayerRef playerRef(String name) {
        return world.getEntityStore().getStore().getComponent(player(name, Double.NaN, 0, 0), PlayerRef.getComponentType());
    }

    /** The player of that name, who joins when first named; moved to x y z unless x is NaN. */
    private Ref<EntityStore> player(String name, double x, double y, double z) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        Ref<EntityStore> ref = players.computeIfAbsent(name, n -> {
            Ref<EntityStore> entity = store.addEntity();
            PlayerRef playerRef = new PlayerRef(entity, n, UUID.nameUUIDFromBytes(n.getBytes(StandardCharsets.UTF_8)));
            store.putComponent(entity, PlayerRef.getComponentType(), playerRef);
            store.putComponent(entity, Player.getComponentType(), new Player());
            store.putComponent(entity, TransformComponent.getComponentType(), new TransformComponent());
            Universe.get().getPlayers().add(playerRef);
            return entity;
        });
        if (!Double.isNaN(x)) store.getComponent(ref, TransformComponent.getComponentType()).getPosition().set(x, y, z);
        return ref;
    }

    private static Vector3i at(String[] w, int from) {
        return new Vector3i(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private WorldChunk chunk(Vector3i at) {
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(at.x, at.z));
        if (chunk == null) throw new IllegalStateException("chunk not loaded at " + at.x + " " + at.z);
        return chunk;
    }

    private void setBlock(Vector3i at, String name, int rotation) {
        int id = BlockType.getAssetMap().getIndex(name);
        if (id >= 0) chunk(at).setBlock(at.x, at.y, at.z, id, BlockType.getAssetMap().getAsset(id), rotation, 0, 0);
    }

    /** Sets the fluid at its maximum level when level is negative; "none" takes the fluid away. */
    private void setFluid(Vector3i at, String name, int level) {
        Fluid fluid = Fluid.getAssetMap().getAsset(name);
        Ref<World> chunkRef = chunk(at).getReference();
        Store<World> store = chunkRef.getStore();
        Ref<World> section = store.getComponent(chunkRef, ChunkColumn.getComponentType()).getSection(ChunkUtil.chunkCoordinate(at.y));
        store.getComponent(section, FluidSection.getComponentType()).setFluid(at.x, at.y, at.z,
                fluid == null ? 0 : Fluid.getAssetMap().getIndex(name), (byte) (level >= 0 ? level : fluid == null ? 0 : fluid.getMaxFluidLevel()));
    }
}
