package de.fenmenex.fountain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * A placeable fountain in two sizes ("large" = brunnen_template.json, "small" =
 * brunnen_small_template.json) for water, lava, poison, slime (green or red) and tar. Placing the
 * item stamps the full structure from the template onto the world and sets the fluid source at the
 * template's source position. Breaking any part of the placed structure removes the whole thing and
 * returns the item.
 *
 * Fountain data is persisted to disk (fountains + structures still awaiting clearance) so everything
 * survives server restarts. A periodic safety sweep re-adds any vanished source.
 */
public class FenmenexFountain extends JavaPlugin {

    private static final String ITEM_PREFIX = "Fenmenex_Fountain_";
    private static final String CEILING_PREFIX = "Fenmenex_Fountain_Ceiling_";

    /** Template style ids. */
    private static final String STYLE_LARGE = "large";
    private static final String STYLE_SMALL = "small";
    /** Infix the small item ids carry: Fenmenex_Fountain_Small_Water ↔ fluid "Water". */
    private static final String SMALL_INFIX = "Small_";
    /** Fluid key -> the source fluid asset id the fountain places. */
    private static final Map<String, String> SOURCE_OF = new LinkedHashMap<>();
    static {
        SOURCE_OF.put("Water", "Water_Source");
        SOURCE_OF.put("Lava", "Lava_Source");
        SOURCE_OF.put("Poison", "Poison_Source");
        SOURCE_OF.put("Slime", "Slime_Source");
        SOURCE_OF.put("Slime_Red", "Slime_Red_Source");
        SOURCE_OF.put("Tar", "Tar_Source");
    }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    static class Config {
        boolean protectionEnabled = true;
        boolean dripParticles = true;
        Map<String, Boolean> recipeEnabled = new LinkedHashMap<>();
        Map<String, Boolean> fountainEnabled = new LinkedHashMap<>();
        int safetyRefillSeconds = 5;
    }

    static class BlockEntry {
        int dx, dy, dz;
        String blockName;
        int rotation;
    }

    static class Template {
        /** offset of the fluid source from the origin */
        int sourceDx, sourceDy, sourceDz;
        /** whether the capstone above the source is swapped to its ceiling (drip) variant when configured */
        boolean drip = true;
        int minDx, maxDx, minDy, maxDy, minDz, maxDz;
        List<BlockEntry> blocks = new ArrayList<>();
    }

    static class FountainRecord {
        String worldName;
        int x, y, z;          // placed origin (the block the item was placed at)
        int quarter;          // 0-3 * 90° rotation applied so the model faces the placing player
        String fluid;         // fluid key from SOURCE_OF - which item/source this fountain is
        String style;         // "large" / "small" - which template was stamped; null on legacy records = large
        String ownerUuid;     // who placed it; only they (or an operator) may break it - null on legacy records
    }

    static class FountainFile {
        List<FountainRecord> fountains = new ArrayList<>();
        /** structures that could not be fully cleared yet (chunk unloaded) - retried every
         *  safety-sweep cycle and after restarts until they come off cleanly */
        List<FountainRecord> pendingClear = new ArrayList<>();
    }

    private Config config = new Config();
    private final Map<String, Template> templates = new LinkedHashMap<>();

    private final List<FountainRecord> fountains = new ArrayList<>();
    /** structures flagged for full removal but not yet verified gone - retried until clean,
     *  including across server restarts (persisted via FountainFile.pendingClear) */
    private final List<FountainRecord> pendingClear = new ArrayList<>();
    private final ConcurrentHashMap<String, FountainRecord> blockPosToFountain = new ConcurrentHashMap<>();
    private ScheduledFuture<?> safetySweep;

    public FenmenexFountain(@Nonnull JavaPluginInit init) {
        super(init);
    }

    // --- Lifecycle -------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void setup() {
        loadConfig();
        loadTemplates();
        loadFountains();
        getEntityStoreRegistry().registerSystem(new FountainPlaceSystem());
        getEntityStoreRegistry().registerSystem(new FountainBreakSystem());
        getEntityStoreRegistry().registerSystem(new FountainUseSystem());
        getEntityStoreRegistry().registerSystem(new FountainRecipeToggleSystem());
    }

    @Override
    protected void start() {
        verifyTemplates();
        rebuildIndex();
        resumePendingClears();
        // A value of zero or less in safetyRefillSeconds turns off both the periodic refill and
        // the retry of pending clears.
        if (config.safetyRefillSeconds > 0) {
            long period = config.safetyRefillSeconds;
            safetySweep = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
                // Exceptions are swallowed here because an exception escaping scheduleAtFixedRate
                // would silently stop all later runs.
                try { sweepSources(); } catch (Exception ignored) {}
            }, period, period, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void shutdown() {
        if (safetySweep != null) safetySweep.cancel(false);
        // Write synchronously one final time.
        saveFountainsNow();
    }

    /** After a restart: continue every pending structure clearance. */
    private void resumePendingClears() {
        List<FountainRecord> snapshot;
        // The list is copied under lock because clearStructure later removes records from
        // pendingClear on the world thread.
        synchronized (pendingClear) { snapshot = new ArrayList<>(pendingClear); }
        for (FountainRecord rec : snapshot) {
            World world = Universe.get().getWorlds().get(rec.worldName);
            if (world != null) clearStructure(world, rec, 0);
        }
    }

    // --- Config / template / persistence -----------------------------------------------------------------------

    private void loadConfig() {
        try {
            Path file = getDataDirectory().resolve("config.json");
            if (Files.exists(file)) {
                Config c = gson.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Config.class);
                // A file that parses to null keeps the defaults. Missing fields keep their field
                // initialisers unless the JSON sets them to null explicitly.
                if (c != null) config = c;
            }
            if (config.recipeEnabled == null) config.recipeEnabled = new LinkedHashMap<>();
            if (config.fountainEnabled == null) config.fountainEnabled = new LinkedHashMap<>();
            // key defaults by CONFIG key (e.g. "Small_Water"), so the small variants don't alias
            // the big ones in the config file
            for (String fluid : SOURCE_OF.keySet()) {
                // Both the large key ("Water") and the small key ("Small_Water") default to
                // enabled. The existing values in the file are left as they are.
                config.recipeEnabled.putIfAbsent(fluid, true);
                config.fountainEnabled.putIfAbsent(fluid, true);
                config.recipeEnabled.putIfAbsent(SMALL_INFIX + fluid, true);
                config.fountainEnabled.putIfAbsent(SMALL_INFIX + fluid, true);
            }
            Files.createDirectories(getDataDirectory());
            // The merged config is written back, so newly added fluids show up in the file with
            // their defaults.
            Files.write(file, gson.toJson(config).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    private void loadTemplates() {
        loadTemplate(STYLE_LARGE, "brunnen_template.json");
        loadTemplate(STYLE_SMALL, "brunnen_small_template.json");
    }

    private void loadTemplate(String style, String fileName) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(fileName)) {
            if (in == null) return; // resource missing - tpl() falls back to the large template
            Template t = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Template.class);
            // An empty or broken template is not registered, and tpl() then falls back to the
            // large template.
            if (t == null || t.blocks == null || t.blocks.isEmpty()) return;
            templates.put(style, t);
        } catch (Exception ignored) {}
    }

    // --- Template / item mapping -------------------------------------------------------------------------

    /** A record's template - legacy records without a style are large. */
    private static String styleOf(FountainRecord r) {
        return (r.style == null || r.style.isEmpty()) ? STYLE_LARGE : r.style;
    }

    private Template tpl(FountainRecord r) {
        return tpl(styleOf(r));
    }

    private Template tpl(String style) {
        Template t = templates.get(style);
        // If even the large template is missing, an empty Template is returned. It has no blocks,
        // and its source sits at offset 0,0,0.
        return t != null ? t : templates.getOrDefault(STYLE_LARGE, new Template());
    }

    /** Item "Fenmenex_Fountain_Small_Water" -> ["small","Water"]; "Fenmenex_Fountain_Water" -> ["large","Water"]; else null. */
    private static String[] parseItemId(String itemId) {
        if (itemId == null || !itemId.startsWith(ITEM_PREFIX)) return null;
        String rest = itemId.substring(ITEM_PREFIX.length());
        String style = STYLE_LARGE;
        if (rest.startsWith(SMALL_INFIX)) {
            style = STYLE_SMALL;
            rest = rest.substring(SMALL_INFIX.length());
        }
        // Only fluids listed in SOURCE_OF are accepted. Example: "Fenmenex_Fountain_Small_Tar"
        // gives ["small","Tar"], while "Fenmenex_Fountain_Foo" gives null.
        return SOURCE_OF.containsKey(rest) ? new String[]{style, rest} : null;
    }

    private static String itemIdOf(String style, String fluid) {
        return ITEM_PREFIX + (STYLE_SMALL.equals(style) ? SMALL_INFIX : "") + fluid;
    }

    /** Config key for the enabled toggles ("Water" for large, "Small_Water" for small). */
    private static String configKey(String style, String fluid) {
        return (STYLE_SMALL.equals(style) ? SMALL_INFIX : "") + fluid;
    }

    private void verifyTemplates() {
        for (Map.Entry<String, Template> t : templates.entrySet()) {
            List<String> missing = new ArrayList<>();
            for (BlockEntry e : t.getValue().blocks) {
                try {
                    if (BlockType.getAssetMap().getIndex(e.blockName) < 0 && !missing.contains(e.blockName)) {
                        missing.add(e.blockName);
                    }
                } catch (Exception ex) {
                    if (!missing.contains(e.blockName)) missing.add(e.blockName);
                }
            }
            if (!missing.isEmpty()) {
                getLogger().atWarning().log("[Fountain] " + t.getKey() + " template: unknown block types " + missing);
            }
        }
    }

    private void loadFountains() {
        Path file = getDataDirectory().resolve("fountains.json");
        try {
            if (!Files.exists(file)) return;
            FountainFile data = gson.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), FountainFile.class);
            if (data == null) return;
            if (data.fountains != null) synchronized (fountains) { fountains.addAll(data.fountains); }
            if (data.pendingClear != null) synchronized (pendingClear) { pendingClear.addAll(data.pendingClear); }
        } catch (Exception ex) {
            // The unreadable file is kept aside, as the next save writes fountains.json anew.
            Path kept = file.resolveSibling("fountains.json.broken-" + System.currentTimeMillis());
            try { Files.copy(file, kept); } catch (Exception ignored) {}
            getLogger().atWarning().log("[Fountain] could not read fountains.json (" + ex + "); kept as " + kept);
        }
    }

    private void saveFountains() {
        // Snapshot + write off-thread; the snapshot copy keeps it consistent if a fountain is added meanwhile.
        HytaleServer.SCHEDULED_EXECUTOR.execute(this::saveFountainsNow);
    }

    /**
     * This method is synchronized so that an off-thread save and the shutdown save never write the
     * tmp file at the same time.
     */
    private synchronized void saveFountainsNow() {
        try {
            Files.createDirectories(getDataDirectory());
            FountainFile data = new FountainFile();
            synchronized (fountains) { data.fountains.addAll(fountains); }
            synchronized (pendingClear) { data.pendingClear.addAll(pendingClear); }
            Path tmp = getDataDirectory().resolve("fountains.json.tmp");
            Path out = getDataDirectory().resolve("fountains.json");
            // Writing to a tmp file and then moving it over the target means a crash mid-write
            // leaves the previous fountains.json intact.
            Files.write(tmp, gson.toJson(data).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
    }

    // --- Block index ------------------------------------------------------------------------------------

    private static String posKey(String worldName, int x, int y, int z) {
        return worldName + ":" + x + ":" + y + ":" + z;
    }

    private void indexFountain(FountainRecord rec) {
        Template t = tpl(rec);
        for (BlockEntry e : t.blocks) {
            int[] r = rotateXZ(e.dx, e.dz, rec.quarter);
            // Every rotated template cell is keyed to this record, so breaking or using any part
            // of the structure finds the fountain.
            blockPosToFountain.put(posKey(rec.worldName, rec.x + r[0], rec.y + e.dy, rec.z + r[1]), rec);
        }
        int[] src = rotateXZ(t.sourceDx, t.sourceDz, rec.quarter);
        // The source cell is indexed as well, because it may not appear among the template blocks.
        blockPosToFountain.put(posKey(rec.worldName, rec.x + src[0], rec.y + t.sourceDy, rec.z + src[1]), rec);
    }

    private void rebuildIndex() {
        // The index is rebuilt from the record list on every change. A removed fountain therefore
        // loses all of its cells together, even where another record overlapped them. The index is
        // not emptied first, so a lookup on another world's thread meanwhile still finds the others.
        synchronized (fountains) {
            for (FountainRecord rec : fountains) indexFountain(rec);
            Set<FountainRecord> live = new HashSet<>(fountains);
            blockPosToFountain.values().removeIf(rec -> !live.contains(rec));
        }
    }

    /** True when the player holds operator rights (wildcard permission) - resolved live, not
     *  cached, so an op grant takes effect immediately. */
    private boolean isOp(UUID uuid) {
        try {
            // The wildcard permission is used as the operator test. Any failure in the permissions
            // lookup counts as not an operator.
            return uuid != null && PermissionsModule.get().hasPermission(uuid, "*");
        } catch (Exception ignored) {
            return false;
        }
    }

    // --- Geometry helpers --------------------------------------------------------------------------------

    /** Rotate a template-relative (dx, dz) by quarter * 90°. */
    private static int[] rotateXZ(int dx, int dz, int quarter) {
        // Normalises quarter into 0-3 first, so a negative quarter such as -1 behaves like 3 and 5
        // behaves like 1.
        switch (((quarter % 4) + 4) % 4) {
            // One quarter turn maps (dx, dz) to (-dz, dx). Example: (2, 0) becomes (0, 2), and two
            // turns give (-2, 0).
            case 1: return new int[]{-dz, dx};
            case 2: return new int[]{-dx, -dz};
            case 3: return new int[]{dz, -dx};
            default: return new int[]{dx, dz};
        }
    }

    private static int rotateBlockRotation(int rotation, int quarter) {
        // Keeps the upper rotation bits and turns only the low two bits back by quarter, wrapping
        // mod 4. Example: rotation 1 with quarter 3 gives (1 - 3) & 3 = 2.
        return (rotation & ~3) | (((rotation & 3) - quarter) & 3);
    }

    /**
     * Quarter turns (0-3) so the fountain's facing direction points toward the placing player, rather
     * than always toward world -Z. Picks the dominant horizontal axis of the offset from the block centre.
     */
    private static int quarterFacingPlayer(double px, double pz, int blockX, int blockZ) {
        double dx = px - (blockX + 0.5);
        double dz = pz - (blockZ + 0.5);
        // A player standing at the block centre has no horizontal direction, so the default facing
        // (quarter 0) is used.
        if (Math.abs(dx) < 0.001 && Math.abs(dz) < 0.001) return 0;
        // Along X, a player on +X gives quarter 1 and one on -X gives quarter 3. On an exact tie
        // the Z branch below wins.
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? 1 : 3;
        return dz > 0 ? 2 : 0;
    }

    /** Dy of the lowest block directly above the source in its column, or MIN_VALUE if there is
     *  none or drip conversion is off. */
    private int capstoneDy(Template t) {
        if (!t.drip) return Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE;
        for (BlockEntry b : t.blocks) {
            // Only blocks in the source's own column and strictly above it count. The lowest such
            // dy is the block the drip hangs from.
            if (b.dx == t.sourceDx && b.dz == t.sourceDz && b.dy > t.sourceDy && b.dy < top) {
                top = b.dy;
            }
        }
        // MIN_VALUE is the "no capstone" marker, and callers compare against it. A template whose
        // dy values fall far below zero could never produce it by accident.
        return top == Integer.MAX_VALUE ? Integer.MIN_VALUE : top;
    }

    /**
     * Sets a fluid on the FluidSection component of the chunk section containing y.
     */
    private static void setFluid(WorldChunk chunk, int x, int y, int z, int fluidId, byte fluidLevel) {
        try {
            Ref chunkRef = chunk.getReference();
            Store chunkStore = chunkRef.getStore();
            ChunkColumn cc = (ChunkColumn) chunkStore.getComponent(chunkRef, ChunkColumn.getComponentType());
            if (cc == null) return;
            Ref sectionRef = cc.getSection(ChunkUtil.chunkCoordinate(y));
            if (sectionRef == null) return;
            FluidSection section = (FluidSection) chunkStore.getComponent(sectionRef, FluidSection.getComponentType());
            if (section == null) return;
            section.setFluid(x, y, z, fluidId, fluidLevel);
        } catch (Exception ignored) {}
    }

    private static int fluidIdOf(String fluidName) {
        try { return Fluid.getAssetMap().getIndex(fluidName); } catch (Exception ignored) { return -1; }
    }

    private static byte fluidLevelOf(String fluidName) {
        try {
            Fluid fluid = Fluid.getAssetMap().getAsset(fluidName);
            // If the asset is unknown, level 1 is used. Otherwise the fluid's own maximum level is
            // used, so the source is full.
            return fluid != null ? (byte) fluid.getMaxFluidLevel() : 1;
        } catch (Exception ignored) { return 1; }
    }

    /**
     * True when every template position except the origin is air and its chunk is loaded -
     * stamping a partial structure would eat the fountain for nothing.
     */
    private boolean spaceIsFree(World world, Template t, int x, int y, int z, int quarter) {
        for (BlockEntry b : t.blocks) {
            int[] r = rotateXZ(b.dx, b.dz, quarter);
            int wx = x + r[0], wy = y + b.dy, wz = z + r[1];
            // The origin is skipped because the item's own block already sits there when this
            // check runs.
            if (b.dx == 0 && b.dy == 0 && b.dz == 0) continue; // the placed block itself
            try {
                WorldChunk chunk = WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(wx, wz));
                if (chunk == null) return false;
                if (WorldAccess.getBlock(world, wx, wy, wz) != 0) return false;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    // --- Structure build / destroy -----------------------------------------------------------------

    /** Stamp the template's blocks at (x,y,z) with the requested rotation. */
    private void stampFountain(World world, int x, int y, int z, int quarter, String style, String fluid, UUID owner) {
        Template t = tpl(style);
        List<BlockEntry> ordered = new ArrayList<>(t.blocks);
        // Lower layers go first so that blocks resting on others are placed after their support.
        ordered.sort(Comparator.comparingInt(e -> e.dy));

        String ceiling = CEILING_PREFIX + fluid;
        String sourceBlock = SOURCE_OF.get(fluid);
        int capstoneDy = capstoneDy(t);

        // Single execute block: place all blocks bottom to top, then set the source as the last step.
        world.execute(() -> {
            for (BlockEntry b : ordered) {
                int[] r = rotateXZ(b.dx, b.dz, quarter);
                int wx = x + r[0], wy = y + b.dy, wz = z + r[1];
                // The ceiling variant is used only while dripParticles is on. If that asset is
                // missing, the code falls back to the template's plain block.
                boolean isCapstone = config.dripParticles
                        && b.dx == t.sourceDx && b.dz == t.sourceDz && b.dy == capstoneDy;
                String name = isCapstone ? ceiling : b.blockName;
                try {
                    // Cells in unloaded chunks are skipped rather than loaded, so a structure can
                    // end up partially stamped. spaceIsFree normally prevents this by checking
                    // first.
                    if (WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(wx, wz)) == null) continue; // chunk unloaded - skip
                    int id = BlockType.getAssetMap().getIndex(name);
                    if (id < 0 && isCapstone) id = BlockType.getAssetMap().getIndex(b.blockName); // ceiling missing -> plain block
                    if (id < 0) continue;
                    BlockType type = BlockType.getAssetMap().getAsset(id);
                    if (type == null) continue;
                    WorldAccess.setBlock(world, wx, wy, wz, id, type, rotateBlockRotation(b.rotation, quarter), 0, 0);
                } catch (Exception ignored) {}
            }
            // Set the source fluid last
            placeSource(world, t, x, y, z, quarter, sourceBlock);
        });

        FountainRecord rec = new FountainRecord();
        rec.worldName = world.getName();
        rec.x = x; rec.y = y; rec.z = z; rec.quarter = quarter;
        rec.fluid = fluid;
        rec.style = style;
        rec.ownerUuid = owner == null ? null : owner.toString();
        // The record is created and indexed straight away, while the world task above runs later.
        // Breaking a block before the stamp lands still finds the fountain.
        synchronized (fountains) { fountains.add(rec); }
        indexFountain(rec);
        saveFountains();
    }

    /** Set the fountain's source fluid at the template's rotated source position. */
    private void placeSource(World world, Template t, int x, int y, int z, int quarter, String sourceBlock) {
        int[] r = rotateXZ(t.sourceDx, t.sourceDz, quarter);
        int wx = x + r[0], wy = y + t.sourceDy, wz = z + r[1];
        int fluidId = fluidIdOf(sourceBlock);
        if (fluidId < 0) return;
        try {
            WorldChunk chunk = WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(wx, wz));
            if (chunk == null) return; // chunk unloaded - never touch it
            // Clear the cell to air first, then set the fluid on this chunk's FluidSection.
            WorldAccess.setBlock(world, wx, wy, wz, 0, BlockType.getAssetMap().getAsset(0), 0, 0, 0);
            setFluid(chunk, wx, wy, wz, fluidId, fluidLevelOf(sourceBlock));
        } catch (Exception ignored) {}
    }

    /**
     * Break one of the fountain's blocks: remove the record at once (a second block can never
     * fire a second give), persist the pending-clear flag, clear the structure asynchronously and
     * give the item back when ref is not null.
     */
    private void removeFountain(FountainRecord rec, @Nullable PlayerRef ref) {
        synchronized (fountains) {
            // The removal itself is the guard. When two blocks of one structure break at once,
            // only the first caller gets past this point, so the item is returned only once.
            if (!fountains.remove(rec)) return; // already removed
        }
        // The record moves into pendingClear before the save is queued, so a restart before
        // clearance still finds it in fountains.json.
        synchronized (pendingClear) { pendingClear.add(rec); } // durable flag until verified gone
        rebuildIndex();
        saveFountains();

        World world = Universe.get().getWorlds().get(rec.worldName);
        // Swap only the capstone to its plain block so its drip vanishes. No-op when drip is off.
        if (world != null) {
            // The capstone is swapped to its plain block right away. The full clear only follows
            // 200 ms later.
            swapCapstoneToPlain(world, rec);

            // Clear the full structure a moment later.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try { clearStructure(world, rec, 0); } catch (Exception ignored) {}
            }, 200, TimeUnit.MILLISECONDS);
        }
        // When world is null no clearance is scheduled, but the item is still returned through the
        // hotbar-only path in giveItem.
        if (ref != null) giveItem(world, ref, itemIdOf(styleOf(rec), rec.fluid));
    }

    /** Replace only the drip (capstone) block with its plain counterpart. */
    private void swapCapstoneToPlain(World world, FountainRecord rec) {
        Template t = tpl(rec);
        int capstoneDy = capstoneDy(t);
        if (capstoneDy == Integer.MIN_VALUE) return;
        BlockEntry capstone = null;
        for (BlockEntry b : t.blocks) {
            if (b.dx == t.sourceDx && b.dz == t.sourceDz && b.dy == capstoneDy) { capstone = b; break; }
        }
        if (capstone == null) return;

        int[] r = rotateXZ(capstone.dx, capstone.dz, rec.quarter);
        final int wx = rec.x + r[0], wy = rec.y + capstoneDy, wz = rec.z + r[1];
        final String plain = capstone.blockName;
        final int rotation = rotateBlockRotation(capstone.rotation, rec.quarter);

        world.execute(() -> {
            try {
                if (WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(wx, wz)) == null) return; // chunk unloaded - leave it
                int id = BlockType.getAssetMap().getIndex(plain);
                if (id < 0) return;
                BlockType type = BlockType.getAssetMap().getAsset(id);
                if (type == null) return;
                WorldAccess.setBlock(world, wx, wy, wz, id, type, rotation, 0, 4);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Clear the fountain's structure + drain its source, counting every block that could not be
     * cleared (chunk not loaded). Anything left is retried on the world thread up to 4 times.
     */
    private void clearStructure(World world, FountainRecord rec, int attempt) {
        Template t = tpl(rec);
        List<BlockEntry> all = new ArrayList<>(t.blocks);

        world.execute(() -> {
            BlockType airType = BlockType.getAssetMap().getAsset(0);
            int failed = 0;

            // wipe every planted block, then clear the source cell's fluid
            for (BlockEntry b : all) {
                int[] r = rotateXZ(b.dx, b.dz, rec.quarter);
                int wx = rec.x + r[0], wy = rec.y + b.dy, wz = rec.z + r[1];
                try {
                    if (WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(wx, wz)) == null) { failed++; continue; } // chunk unloaded - retry later
                    WorldAccess.setBlock(world, wx, wy, wz, 0, airType, 0, 0, 0);
                } catch (Exception ignored) { failed++; }
            }
            // The source cell is drained separately because setting a block to air does not clear
            // a fluid held in the FluidSection.
            int[] sr = rotateXZ(t.sourceDx, t.sourceDz, rec.quarter);
            int sx = rec.x + sr[0], sy = rec.y + t.sourceDy, sz = rec.z + sr[1];
            try {
                WorldChunk chunk = WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(sx, sz));
                if (chunk == null) { failed++; } else {
                    // drain the source cell
                    setFluid(chunk, sx, sy, sz, 0, (byte) 0);
                }
            } catch (Exception ignored) { failed++; }

            // Attempts 0-3 reschedule themselves every 600 ms. From attempt 4 on, nothing is
            // rescheduled, and the sweep calls in again with attempt 4 on each cycle.
            if (failed > 0) {
                if (attempt < 4) {
                    getLogger().atWarning().log("[Fountain] " + failed + " block(s) of the " + rec.fluid
                            + " fountain at " + rec.x + "," + rec.y + "," + rec.z
                            + " could not be cleared (chunk not loaded), attempt " + (attempt + 1) + " - will keep retrying");
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                        try { clearStructure(world, rec, attempt + 1); } catch (Exception ignored) {}
                    }, 600, TimeUnit.MILLISECONDS);
                }
                // else: leave the flag set - the safety sweep keeps finishing it for as long as the server runs
            } else {
                boolean wasPending;
                // The structure is saved only when this call actually removed the record. Repeated
                // successful clears of the same record do not rewrite the file.
                synchronized (pendingClear) { wasPending = pendingClear.remove(rec); }
                if (wasPending) saveFountains();
                if (attempt > 0) {
                    getLogger().atInfo().log("[Fountain] leftover blocks of the " + rec.fluid
                            + " fountain at " + rec.x + "," + rec.y + "," + rec.z
                            + " fully cleared on attempt " + (attempt + 1));
                }
            }
        });
    }

    /** Hand the item back. The ItemUtils give runs on the player's own world thread, with a
     *  hotbar-only fallback. */
    private void giveItem(World world, PlayerRef ref, String itemId) {
        if (world == null) {
            giveItemHotbarOnly(ref, itemId);
            return;
        }
        // The 50 ms delay lets the break or place event finish before the item is picked up.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            world.execute(() -> {
                try {
                    Ref<EntityStore> entity = ref.getReference();
                    if (entity != null && entity.isValid()) {
                        ItemUtils.interactivelyPickupItem(entity, new ItemStack(itemId, 1), null,
                                world.getEntityStore().getStore());
                        return;
                    }
                } catch (Throwable t) {
                    System.out.println("[FenmenexFountain] WARNING: could not hand back "
                            + itemId + " to " + ref.getUsername() + ": " + t);
                }
                // This is reached when the entity ref is invalid or the pickup throws. The
                // fallback only adds to the hotbar, and if the hotbar is full the item may not be
                // given.
                giveItemHotbarOnly(ref, itemId);
            });
        }, 50, TimeUnit.MILLISECONDS);
    }

    private void giveItemHotbarOnly(PlayerRef ref, String itemId) {
        try {
            Player player = ref.getComponent(Player.getComponentType());
            if (player == null) return;
            Inventory inv = player.getInventory();
            if (inv == null) return;
            inv.getHotbar().addItemStack(new ItemStack(itemId, 1));
        } catch (Exception ignored) {}
    }

    // --- Source refill (safety net) ------------------------------------------------------------------------------------

    /**
     * If the fountain's source fluid is missing (broken by a player, explosion, etc.), re-add it.
     */
    private void refill(FountainRecord rec) {
        World world = Universe.get().getWorlds().get(rec.worldName);
        if (world == null) return;
        String sourceBlock = SOURCE_OF.get(rec.fluid);
        if (sourceBlock == null) return;
        int fluidId = fluidIdOf(sourceBlock);
        if (fluidId < 0) return;
        Template t = tpl(rec);
        int[] r = rotateXZ(t.sourceDx, t.sourceDz, rec.quarter);
        int x = rec.x + r[0], y = rec.y + t.sourceDy, z = rec.z + r[1];
        world.execute(() -> {
            try {
                WorldChunk chunk = WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(x, z));
                if (chunk == null) return;
                // Refilling stops when the expected fluid id is already present. The fluid level
                // is not compared.
                if (WorldAccess.getFluidId(world, x, y, z) == fluidId) return; // healthy
                // vanished -> restore (clear the spot, then re-apply the fluid just like the initial spawn)
                if (WorldAccess.getBlock(world, x, y, z) != 0) WorldAccess.setBlock(world, x, y, z, 0, BlockType.getAssetMap().getAsset(0), 0, 0, 0);
                setFluid(chunk, x, y, z, fluidId, fluidLevelOf(sourceBlock));
            } catch (Exception ignored) {}
        });
    }

    private void sweepSources() {
        // With no players online, both the refill and the pending-clear retries are skipped until
        // someone joins.
        if (Universe.get().getPlayers().isEmpty()) return; // don't churn the world when nobody is around
        List<FountainRecord> snapshot;
        synchronized (fountains) { snapshot = new ArrayList<>(fountains); }
        for (FountainRecord rec : snapshot) refill(rec);
        // Any interrupted structure clearance still on the books gets retried here too.
        List<FountainRecord> pending;
        synchronized (pendingClear) { pending = new ArrayList<>(pendingClear); }
        for (FountainRecord rec : pending) {
            World world = Universe.get().getWorlds().get(rec.worldName);
            // Attempt 4 is passed so that a failure here schedules no further 600 ms retries. The
            // next sweep tries again.
            if (world != null) clearStructure(world, rec, 4); // keeps retrying for the rest of the server's life
        }
    }

    // --- Entity event systems ------------------------------------------------------------------------------------------

    public class FountainPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public FountainPlaceSystem() { super(PlaceBlockEvent.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull PlaceBlockEvent event) {
            try {
                ItemStack inHand = event.getItemInHand();
                if (inHand == null || inHand.getItemId() == null) return;
                final String itemId = inHand.getItemId();
                final String[] parsed = parseItemId(itemId);
                if (parsed == null) return;
                final String style = parsed[0];
                final String fluid = parsed[1];
                final Template t = tpl(style);

                PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
                World world = store.getExternalData().getWorld();
                if (world == null || playerRef == null) return;

                // respect the per-fountain enable toggle (the recipe toggle stops crafting separately)
                if (!Boolean.TRUE.equals(config.fountainEnabled.get(configKey(style, fluid)))) {
                    event.setCancelled(true);
                    playerRef.sendMessage(Message.raw("The " + (STYLE_SMALL.equals(style) ? "small " : "") + fluid.replace('_', ' ') + " fountain is disabled on this server."));
                    return;
                }

                final Vector3i placed = event.getTargetBlock();
                final int x = placed.x(), y = placed.y(), z = placed.z();
                final UUID uuid = playerRef.getUuid();

                // Face the structure toward where the player stands, read now before the delay.
                int quarter = 0;
                try {
                    TransformComponent tc = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
                    if (tc != null && tc.getPosition() != null) {
                        Vector3d p = tc.getPosition();
                        quarter = quarterFacingPlayer(p.x(), p.z(), x, z);
                    }
                } catch (Exception ignored) {}
                final int finalQuarter = quarter;

                // Wait 50ms before modifying blocks around the placed one.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            // Only stamp a structure that fully fits; otherwise leave the world untouched.
                            if (!spaceIsFree(world, t, x, y, z, finalQuarter)) {
                                // remove only the placed block and give the item back
                                world.execute(() -> {
                                    try {
                                        if (WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(x, z)) != null) {
                                            WorldAccess.setBlock(world, x, y, z, 0, BlockType.getAssetMap().getAsset(0), 0, 0, 0);
                                        }
                                    } catch (Exception ignored) {}
                                    giveItem(world, playerRef, itemId);
                                });
                                // The size shown comes from the template's min and max fields.
                                // These are not derived from the blocks, so they show as 1 if the
                                // template JSON omits them.
                                playerRef.sendMessage(Message.raw("Not enough room for the fountain here - it needs a free "
                                        + (t.maxDx - t.minDx + 1) + "x" + (t.maxDz - t.minDz + 1) + " area and "
                                        + (t.maxDy - t.minDy + 1) + " blocks of height."));
                                return;
                            }
                            stampFountain(world, x, y, z, finalQuarter, style, fluid, uuid);
                        } catch (Exception ignored) {}
                    });
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {}
        }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    public class FountainBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public FountainBreakSystem() { super(BreakBlockEvent.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull BreakBlockEvent event) {
            try {
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                final Vector3i b = event.getTargetBlock();
                FountainRecord rec = blockPosToFountain.get(posKey(world.getName(), b.x(), b.y(), b.z()));
                if (rec == null) return; // any block of the structure belongs to the fountain
                PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
                final UUID uuid = playerRef != null ? playerRef.getUuid() : null;

                // Protection: only the placer (or an operator) may break their own fountain.
                boolean allowed = !config.protectionEnabled || rec.ownerUuid == null
                        || (uuid != null && (rec.ownerUuid.equals(uuid.toString()) || isOp(uuid)));
                if (!allowed) {
                    event.setCancelled(true);
                    if (playerRef != null) playerRef.sendMessage(Message.raw("This fountain belongs to someone else - only the owner or an operator can break it."));
                    return;
                }
                // The break is always cancelled so that the engine drops nothing itself.
                // removeFountain clears the structure and returns exactly one item.
                event.setCancelled(true);
                removeFountain(rec, playerRef);
            } catch (Exception ignored) {}
        }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    /**
     * Using any block of a fountain (or a block next to it) runs the source refill.
     */
    public class FountainUseSystem extends EntityEventSystem<EntityStore, UseBlockEvent> {
        public FountainUseSystem() { super(UseBlockEvent.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull UseBlockEvent event) {
            try {
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                final Vector3i b = event.getTargetBlock();
                if (b == null) return;
                // check the target block and its neighbours
                FountainRecord rec = null;
                String worldName = world.getName();
                // All 27 cells around the target, including the target itself, are searched. The
                // search stops at the first fountain found, so with adjacent fountains the lower
                // dx, dy, dz offsets win.
                for (int dx = -1; dx <= 1 && rec == null; dx++)
                    for (int dy = -1; dy <= 1 && rec == null; dy++)
                        for (int dz = -1; dz <= 1 && rec == null; dz++)
                            rec = blockPosToFountain.get(posKey(worldName, b.x() + dx, b.y() + dy, b.z() + dz));
                if (rec == null) return;
                // Deferred a moment before refilling.
                final FountainRecord found = rec;
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    try { refill(found); } catch (Exception ignored) {}
                }, 150, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {}
        }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    /**
     * Recipe toggle. Fires before crafting completes; cancelling stops the craft when the
     * output fountain's recipe is disabled.
     */
    public class FountainRecipeToggleSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent.Pre> {
        public FountainRecipeToggleSystem() { super(CraftRecipeEvent.Pre.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull CraftRecipeEvent.Pre event) {
            try {
                CraftingRecipe recipe = event.getCraftedRecipe();
                if (recipe == null) return;
                MaterialQuantity[] outputs = recipe.getOutputs();
                if (outputs == null) return;
                for (MaterialQuantity out : outputs) {
                    if (out == null || out.getItemId() == null) continue;
                    String[] parsed = parseItemId(out.getItemId());
                    if (parsed == null) continue;
                    // One disabled fountain among the outputs cancels the whole craft.
                    if (!Boolean.TRUE.equals(config.recipeEnabled.get(configKey(parsed[0], parsed[1])))) {
                        event.setCancelled(true);
                        return;
                    }
                }
            } catch (Exception ignored) {}
        }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }
}
