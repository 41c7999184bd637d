/*
 * Runs the fountain plug-in end to end through StandInServer. Each test starts a server on a JUnit
 * temp folder and feeds it console lines. It then polls the world's cells, a player's inventory,
 * the captured console or the saved files until the expected state shows. Only one server runs at
 * a time: start stops the previous one, whose stop writes world.txt, so a later start on the same
 * folder sees the same world and the plug-in's saved files. Results can land after a line returns,
 * so most checks go through await rather than a single assert.
 */
package de.fenmenex.fountain;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.plugin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Drives the plug-in through the stand-in server's start, one console line at a time. */
class FenmenexFountainTest {
    /**
     * The line cells() prints for the fluid one above the placed base at 0 64 0, with the level
     * field 8.
     */
    private static final String WATER_SOURCE = "fluid 0 65 0 Water_Source 8";

    /**
     * A fresh folder per test, holding config.json, fountains.json and world.txt between starts.
     */
    @TempDir
    Path dir;
    /**
     * Servers of the current test, stopped by stopAll after it.
     */
    private final List<StandInServer> started = new ArrayList<>();
    /**
     * Receives System.out while captureConsole is in effect; printed() reads it.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * The real System.out, kept so restoreConsole can put it back after each test.
     */
    private final PrintStream stdout = System.out;

    @AfterEach
    void stopAll() throws Exception {
        // Each stop runs the plug-in's shutdown and writes world.txt.
        for (StandInServer server : started) server.stop();
        // Clearing means a server already stopped by start is not stopped again by the @AfterEach
        // call, which would shut the plug-in down twice and rewrite world.txt.
        started.clear();
    }

    /** A server start on that data folder; the running one, if any, is stopped first. */
    private StandInServer start(Path data, String config) throws Exception {
        // Stopping first lets the old server's world.txt and plug-in files reach disk before the
        // new one reads the folder.
        stopAll();
        Files.createDirectories(data);
        // A null config leaves whatever config.json is there, so a restart keeps the merged file
        // the previous start wrote.
        if (config != null) Files.writeString(data.resolve("config.json"), config);
        StandInServer server = new StandInServer(data);
        started.add(server);
        return server;
    }

    /** A start with that config, once alice's large water fountain at 0 64 0 is stamped. */
    private StandInServer startWithWaterFountain(String config) throws Exception {
        // Without stand coordinates, StandInServer puts the player at x+0.5 and z-2.5, on the -z
        // side of the base.
        StandInServer server = start(dir, config);
        run(server, "place alice Fenmenex_Fountain_Water 0 64 0");
        // Polled rather than asserted, since the stamp may land after the place line returns.
        await("the stamp", () -> server.cells().contains(WATER_SOURCE));
        return server;
    }

    private static void run(StandInServer server, String... lines) throws Exception {
        for (String line : lines) server.run(line);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 20 ms sleep, so a condition that already holds
        // returns at once. Failing that, the loop fails the test once 10 s have passed.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    private static String items(StandInServer server, String player) {
        // Lists the hotbar stacks in the order they came, each as "count x id", e.g. "[1 x
        // Fenmenex_Fountain_Tar, 1 x Rock_Stone_Brick]".
        return server.inventory(player).toString();
    }

    private String printed() {
        // Everything printed since captureConsole, including plug-in log lines and messages sent
        // to players.
        return console.toString(StandardCharsets.UTF_8);
    }

    @AfterEach
    void restoreConsole() {
        System.setOut(stdout);
    }

    private void captureConsole() {
        // Autoflush on, so printed() sees each line as soon as it is written.
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            // A missing or unreadable file reads as "", so await can poll a file the plug-in has
            // not written yet.
            return "";
        }
    }

    // --- load, place, break, use, craft, sweep, restart ----------------------------------------

    @Test
    void loadMergesTheConfigAndKeepsItsValues() throws Exception {
        // Only Water is given; the other eleven keys must come from the merge.
        start(dir, "{\"fountainEnabled\": {\"Water\": false}}");
        JsonObject config = JsonParser.parseString(Files.readString(dir.resolve("config.json"))).getAsJsonObject();
        JsonObject fountains = config.getAsJsonObject("fountainEnabled");
        JsonObject recipes = config.getAsJsonObject("recipeEnabled");
        // Six fluids, each with a large and a Small_ variant, make 12 keys per section.
        assertEquals(12, fountains.size());
        assertEquals(12, recipes.size());
        for (String fluid : List.of("Water", "Lava", "Poison", "Slime", "Slime_Red", "Tar")) {
            for (String key : List.of(fluid, "Small_" + fluid)) {
                // Only the large Water key keeps the false it was given; Small_Water and the rest
                // come out true.
                assertEquals(!key.equals("Water"), fountains.get(key).getAsBoolean(), key);
                assertTrue(recipes.get(key).getAsBoolean(), key);
            }
        }
    }

    @Test
    void placeStampsTheFountainWithAFullSourceAndRecordsTheOwner() throws Exception {
        // Refill tests set safetyRefillSeconds to 0, while safetySweepRestoresAVanishedSource sets
        // 1 and expects a refill without any player action.
        StandInServer server = startWithWaterFountain("{\"safetyRefillSeconds\": 0}");
        // A large fountain stamps 21 cells, blocks and fluid together; the cell list is the
        // failure message.
        assertEquals(21, server.cells().size(), server.cells().toString());
        assertTrue(server.cells().contains("block 0 67 0 Rock_Stone_Brick_Smooth 0"));
        // The same name-based UUID StandInServer gives the player, so the saved file must carry
        // exactly this id.
        String owner = UUID.nameUUIDFromBytes("alice".getBytes(StandardCharsets.UTF_8)).toString();
        await("the saved owner", () -> read(dir.resolve("fountains.json")).contains(owner));
    }

    @Test
    void breakRemovesTheWholeFountainAndGivesOneItem() throws Exception {
        StandInServer server = start(dir, "{\"safetyRefillSeconds\": 0}");
        run(server, "place alice Fenmenex_Fountain_Small_Water 0 64 0");
        // A small fountain stamps 6 cells.
        await("the stamp", () -> server.cells().size() == 6);
        run(server, "break alice 0 66 1", "break alice 0 64 0");
        await("the clear", () -> server.cells().isEmpty());
        await("the item", () -> !server.inventory("alice").isEmpty());
        assertEquals("[1 x Fenmenex_Fountain_Small_Water]", items(server, "alice"));
    }

    @Test
    void useNextToAFountainRestoresItsSource() throws Exception {
        StandInServer server = startWithWaterFountain("{\"safetyRefillSeconds\": 0}");
        run(server, "fluid 0 65 0 none");
        assertFalse(server.cells().contains(WATER_SOURCE));
        // The large footprint spans x -1 to 1 around the base, as theFountainFacesThePlacingPlayer
        // shows, so x 2 is the first column outside it.
        run(server, "use alice 2 64 0");
        await("the refill", () -> server.cells().contains(WATER_SOURCE));
    }

    @Test
    void craftGoesThroughAndADisabledOutputCancelsIt() throws Exception {
        StandInServer server = start(dir, "{\"recipeEnabled\": {\"Small_Tar\": false}}");
        // No output is disabled here, so both outputs land in the inventory in order.
        run(server, "craft alice Fenmenex_Fountain_Tar Rock_Stone_Brick");
        assertEquals("[1 x Fenmenex_Fountain_Tar, 1 x Rock_Stone_Brick]", items(server, "alice"));
        // Small_Tar is disabled, so the whole craft is cancelled and even the enabled Water
        // fountain is not given.
        run(server, "craft bob Fenmenex_Fountain_Water Fenmenex_Fountain_Small_Tar");
        assertEquals("[]", items(server, "bob"));
    }

    @Test
    void safetySweepRestoresAVanishedSource() throws Exception {
        StandInServer server = startWithWaterFountain("{\"safetyRefillSeconds\": 1}");
        run(server, "fluid 0 65 0 none");
        await("the sweep", () -> server.cells().contains(WATER_SOURCE));
    }

    @Test
    void fountainsSurviveARestart() throws Exception {
        StandInServer first = start(dir, null);
        // Eight words, so the player stands at x 23, z 0, east of the base.
        run(first, "place bob Fenmenex_Fountain_Small_Lava 20 64 0 23 0");
        await("the stamp", () -> first.cells().contains("fluid 20 65 0 Lava_Source 8"));
        // The new start replays world.txt and must reload the fountain record, which the owner's
        // use then proves by refilling.
        StandInServer second = start(dir, null);
        run(second, "fluid 20 65 0 none", "use bob 20 64 0");
        await("the refill", () -> second.cells().contains("fluid 20 65 0 Lava_Source 8"));
        // Asserted without waiting: a cancelled break never runs StandInServer's apply step, so
        // all 6 cells stay.
        run(second, "break alice 20 64 0");
        assertEquals(6, second.cells().size());
        run(second, "break bob 20 64 0");
        await("the clear", () -> second.cells().isEmpty());
        await("the item", () -> items(second, "bob").equals("[1 x Fenmenex_Fountain_Small_Lava]"));

        // Stopped before writing, so the shutdown of the running server cannot overwrite the
        // cut-off save.
        stopAll();
        // Cut off mid-object, so it cannot be parsed as JSON.
        String truncated = "{\"fountains\": [{\"worldName\": \"default\", \"x\": 20";
        Files.writeString(dir.resolve("fountains.json"), truncated);
        start(dir, null);
        stopAll();
        try (Stream<Path> files = Files.list(dir)) {
            // The start must leave a copy of the unreadable content under another name in the data
            // folder.
            assertTrue(files.anyMatch(f -> !f.endsWith("fountains.json") && read(f).equals(truncated)));
        }
    }

    // --- the rules the jobs rest on ----------------------------------------------------------

    @Test
    void theFountainFacesThePlacingPlayer() throws Exception {
        StandInServer server = start(dir, null);
        // Players stand at x 5 (east of 0, west of 10) and at z 5 (south of 20). The pillar lands
        // on the far side with rotations 3, 1 and 2 respectively.
        run(server, "place alice Fenmenex_Fountain_Water 0 64 0 5 0",
                "place alice Fenmenex_Fountain_Water 10 64 0 5 0",
                "place alice Fenmenex_Fountain_Water 20 64 0 20 5");
        // the spout's pillar stands at the back, away from the player
        await("the stamps", () -> server.cells().containsAll(List.of(
                "block -1 66 0 Rock_Stone_Brick_Smooth 3",
                "block 11 66 0 Rock_Stone_Brick_Smooth 1",
                "block 20 66 -1 Rock_Stone_Brick_Smooth 2")));
    }

    @Test
    void refusalsLeaveTheWorldAsItWas() throws Exception {
        // Captured before start, so messages from the plug-in's start are caught too.
        captureConsole();
        StandInServer server = start(dir, "{\"fountainEnabled\": {\"Small_Water\": false}}");
        run(server, "place alice Fenmenex_Fountain_Small_Water 0 64 0");
        assertTrue(printed().contains("The small Water fountain is disabled"), printed());

        // The block at x 11 lies inside the 3x3 area of a base at x 10, which spans x 9 to 11.
        run(server, "block 11 64 0 Rock_Stone_Brick", "place alice Fenmenex_Fountain_Water 10 64 0");
        await("the item back", () -> items(server, "alice").equals("[1 x Fenmenex_Fountain_Water]"));
        assertEquals(List.of("block 11 64 0 Rock_Stone_Brick 0"), server.cells());
        assertTrue(printed().contains("needs a free 3x3 area and 4 blocks of height"), printed());

        run(server, "place alice Fenmenex_Fountain_Lava 0 64 0");
        // 22 cells: the lava fountain's 21 plus the block at 11 64 0.
        await("the stamp", () -> server.cells().size() == 22);
        run(server, "break mallory 0 64 0");
        assertTrue(printed().contains("[to mallory] This fountain belongs to someone else"), printed());
        // Gives delayed work time to show before checking that nothing changed.
        Thread.sleep(300);
        assertEquals(22, server.cells().size());
        assertEquals("[]", items(server, "mallory"));
        // A grant of "*" lets the operator break at a corner of the area, 1 64 1, not the base.
        // This leaves only the block at 11 64 0.
        run(server, "op olga", "break olga 1 64 1");
        await("the operator's break", () -> server.cells().size() == 1);

        // A separate folder, so neither the earlier config nor its saves carry over.
        StandInServer open = start(dir.resolve("open"), "{\"protectionEnabled\": false}");
        run(open, "place alice Fenmenex_Fountain_Tar 0 64 0");
        await("the stamp", () -> open.cells().size() == 21);
        run(open, "break mallory 0 64 0");
        await("anyone's break", () -> open.cells().isEmpty());
        await("the item", () -> items(open, "mallory").equals("[1 x Fenmenex_Fountain_Tar]"));
    }

    @Test
    void aClearInAnUnloadedChunkFinishesOnceItIsBack() throws Exception {
        StandInServer server = start(dir, "{\"safetyRefillSeconds\": 0}");
        // Both players stand on the -z side. Each footprint spans x 62 to 64, and 42 is two
        // fountains of 21 cells.
        run(server, "place alice Fenmenex_Fountain_Water 63 64 5 63 0", "place alice Fenmenex_Fountain_Water 63 64 15 63 10");
        await("the stamps", () -> server.cells().size() == 42);
        // x 64 lies in the next chunk: three floor and three rim blocks of each fountain
        run(server, "unload 64 0", "break alice 63 64 5");
        // 42 less the 15 loaded cells of the first fountain. The 6 cells in the unloaded chunk are
        // still counted.
        await("the loaded part cleared", () -> server.cells().size() == 27);
        run(server, "load 64 5");
        // Loading the chunk lets the plug-in retry and remove the first fountain's last 6 cells,
        // leaving the second fountain's 21.
        await("the rest cleared by a retry", () -> server.cells().size() == 21);
        run(server, "unload 64 0", "break alice 63 64 15");
        await("the loaded part cleared", () -> server.cells().size() == 6);
        // The stop saves the 6 leftover cells; the new start must finish the clear on its own.
        StandInServer restarted = start(dir, null);
        await("the rest cleared after a restart", () -> restarted.cells().isEmpty());
    }

    @Test
    void theCapstoneDripsOnlyWhenItsCeilingBlockIsKnownAndDripIsOn() throws Exception {
        // The block asset map is static, so this name stays registered for every later test in the
        // same run.
        BlockType.getAssetMap().add("Fenmenex_Fountain_Ceiling_Poison", new BlockType());
        StandInServer server = start(dir, null);
        // Lava has no Ceiling asset registered, so its capstone at 10 67 0 must stay plain brick.
        run(server, "place alice Fenmenex_Fountain_Poison 0 64 0", "place alice Fenmenex_Fountain_Lava 10 64 0");
        await("the stamps", () -> server.cells().containsAll(List.of(
                "block 0 67 0 Fenmenex_Fountain_Ceiling_Poison 0", "block 10 67 0 Rock_Stone_Brick_Smooth 0")));
        run(server, "break alice 0 64 0");
        // Checked at once: right after the break line returns, the capstone cell already shows
        // plain brick.
        assertTrue(server.cells().contains("block 0 67 0 Rock_Stone_Brick_Smooth 0"), server.cells().toString());

        // With drip off, even the known Ceiling_Poison block is not used.
        StandInServer dry = start(dir.resolve("dry"), "{\"dripParticles\": false}");
        run(dry, "place alice Fenmenex_Fountain_Poison 0 64 0");
        await("the stamp", () -> dry.cells().contains("block 0 67 0 Rock_Stone_Brick_Smooth 0"));
    }
}
