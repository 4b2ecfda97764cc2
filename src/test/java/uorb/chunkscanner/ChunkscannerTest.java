/*
 * Checks the mod end to end through the stub game. startGame runs the mod's entrypoints once and
 * keeps the filled command dispatcher. Each test writes region files into its own temporary world
 * with RegionFiles, then run sends a command as a player or the console and returns the chat lines
 * it produced. The lines are compared word for word, so these tests fix their order, wording and
 * chunk coordinates. A few tests call the matcher, the id helper and the region scanner directly.
 */
package uorb.chunkscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uorb.chunkscanner.RegionFiles.container;
import static uorb.chunkscanner.RegionFiles.stack;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.kyori.adventure.nbt.BinaryTagIO.Compression;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uorb.chunkscanner.ChestScanMatcher.ChestScanSlot;
import uorb.chunkscanner.client.ChunkscannerClient;

class ChunkscannerTest {
    private static CommandDispatcher<CommandSourceStack> dispatcher;

    /**
     * JUnit gives each test its own empty folder, so region files written by one test never reach
     * another.
     */
    @TempDir
    Path world;

    /**
     * Gets every line sent to the command source during one test, with failures prefixed by
     * "failure: ". It is not cleared between run calls within the same test.
     */
    private final List<String> messages = new ArrayList<>();

    @BeforeAll
    static void startGame() throws Exception {
        dispatcher = Main.start();
    }

    /** Runs a command as the game would, for a player at the level given, or for the console when null. */
    private List<String> run(String command, Integer playerLevel) throws Exception {
        ServerPlayer player = new ServerPlayer(new MinecraftServer(world).getAllLevels().get(0));
        dispatcher.execute(command, new CommandSourceStack(playerLevel == null ? null : player,
                PermissionLevel.byId(playerLevel == null ? 4 : playerLevel),
                (message, failure) -> messages.add((failure ? "failure: " : "") + message.getString())));
        // Joins any thread with this name that is alive at this moment, so output sent from that
        // thread is already in messages when the result is read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("chunkscanner-scan-thread")) {
                thread.join();
            }
        }
        // Needs at least one message, since subList(1, 0) throws. A second call in the same test
        // also returns lines from the first call.
        return messages.subList(1, messages.size()); // past "Starting chunk scan ..."
    }

    /**
     * key is "block_entities" for today's chunks and "TileEntities" for old ones; twoDimensions
     * also wraps the old chunk in a "Level" compound.
     */
    private static CompoundBinaryTag chunk(String key, CompoundBinaryTag... blockEntities) {
        return CompoundBinaryTag.builder().put(key, ListBinaryTag.from(List.of(blockEntities))).build();
    }

    /** Today's format in the overworld (zlib), and the old format in the nether (gzip). */
    private void twoDimensions() throws Exception {
        // Local chunk (1, 2) in region 0,0 is reported as chunk [1,2]. The stone stack is one that
        // must not match.
        RegionFiles.write(world.resolve("dimensions/minecraft/overworld/region/r.0.0.mca"), 1, 2,
                chunk("block_entities", container("minecraft:chest", 20, 64, 40, "Items",
                        List.of(stack("minecraft:diamond", 5), stack("minecraft:stone", 64)))), Compression.ZLIB);
        // The old stack has a byte "Count" instead of today's int "count"; the x20 expected below
        // shows that both are read.
        CompoundBinaryTag oldStack = CompoundBinaryTag.builder()
                .putString("id", "minecraft:diamond").putByte("Count", (byte) 20).build();
        // Region 1,0 with local chunk (0, 3) gives chunk 1*32+0 = 32 and 0*32+3 = 3, the [32,3]
        // expected in the scan tests.
        RegionFiles.write(world.resolve("dimensions/minecraft/the_nether/region/r.1.0.mca"), 0, 3,
                CompoundBinaryTag.builder().put("Level", chunk("TileEntities",
                        container("minecraft:barrel", 512, 40, 48, "Items", List.of(oldStack)))).build(), Compression.GZIP);
    }

    @Test
    void modLoadsFromItsManifestAndRegistersTheCommand() throws Exception {
        assertEquals(Chunkscanner.class, Main.entrypoints("main", ModInitializer.class).get(0).getClass());
        assertEquals(ChunkscannerClient.class, Main.entrypoints("client", ClientModInitializer.class).get(0).getClass());
        // The name alone reaches the literal node, which has no command, so the stub dispatcher
        // throws its incomplete-command error.
        CommandSyntaxException e = assertThrows(CommandSyntaxException.class, () -> run("chunkscan", 4));
        assertTrue(e.getMessage().startsWith("Incomplete command"), e.getMessage());
    }

    @Test
    void scanReportsEachStackInEveryDimension() throws Exception {
        twoDimensions();
        // 'diamond' without a namespace matches minecraft:diamond, and the overworld line comes
        // before the nether one.
        assertEquals(List.of("Found 2 matching item stacks for 'diamond' with count >= 1",
                "- minecraft:diamond x5 in chunk [1,2] minecraft:overworld at BlockPos[x=20, y=64, z=40]",
                "- minecraft:diamond x20 in chunk [32,3] minecraft:the_nether at BlockPos[x=512, y=40, z=48]"),
                run("chunkscan diamond", 4));
    }

    @Test
    void minimumListsOnlyStacksAtOrAboveItAndRefusesZero() throws Exception {
        twoDimensions();
        // The quotes let the colon through, which an unquoted word refuses. With 20 as the
        // minimum, the x5 stack drops out and the x20 stack stays.
        assertEquals(List.of("Found 1 matching item stacks for 'minecraft:diamond' with count >= 20",
                "- minecraft:diamond x20 in chunk [32,3] minecraft:the_nether at BlockPos[x=512, y=40, z=48]"),
                run("chunkscan \"minecraft:diamond\" 20", 4));
        // 0 is below the count argument's minimum, so parsing fails before the command runs.
        CommandSyntaxException e = assertThrows(CommandSyntaxException.class, () -> run("chunkscan diamond 0", 4));
        assertTrue(e.getMessage().contains("found 0"), e.getMessage());
    }

    @Test
    void onlyOperatorPlayersMayRunIt() throws Exception {
        // A level 2 player fails the command's requirement, and the stub dispatcher treats that
        // node as absent, hence "Unknown command".
        CommandSyntaxException e = assertThrows(CommandSyntaxException.class, () -> run("chunkscan diamond", 2));
        assertTrue(e.getMessage().startsWith("Unknown command"), e.getMessage());
        // The console is refused inside the command and sends no start message, so run's result is
        // empty and the whole messages list is checked instead.
        run("chunkscan diamond", null);
        assertEquals(List.of("failure: You must be a player to run this command."), messages);
    }

    @Test
    void noMatchReportsTheTotalsScanned() throws Exception {
        twoDimensions();
        // Each of the two region files holds one chunk, giving totals of 2 files and 2 chunks.
        assertEquals(List.of("No matches found. Scanned 2 region files, 2 chunks for 'emerald' with count >= 1."),
                run("chunkscan emerald", 4));
    }

    @Test
    void matcherNormalizesIdsAndDropsEmptyStacks() {
        assertTrue(ChestScanMatcher.matches(" Diamond", "minecraft:diamond"));
        assertEquals("", ChestScanMatcher.normalize("  "));
        ChestScanSlot full = new ChestScanSlot("minecraft:diamond", 3, null, 0, 0, "minecraft:overworld");
        ChestScanSlot empty = new ChestScanSlot("minecraft:diamond", 0, null, 0, 0, "minecraft:overworld");
        // The slot with count 0 is dropped and the slot with count 3 is kept.
        assertEquals(List.of(full), ChestScanMatcher.findMatches(List.of(full, empty), "diamond"));
    }

    @Test
    void idIsInTheModsNamespace() {
        assertEquals("chunkscanner:scan", Chunkscanner.id("scan").toString());
    }

    /**
     * A custom dimension at negative region coordinates; "Items" wins over "Inventory"; a block
     * entity that is no container is skipped.
     */
    @Test
    void scanRules() throws Exception {
        // Region -1,-1 with local chunk (5, 0) gives chunk -32+5 = -27 and -32+0 = -32. The
        // "Inventory" stack of 7 and the sign's stack of 9 are both absent from the expected
        // single x3 line.
        RegionFiles.write(world.resolve("dimensions/mymod/sky/region/r.-1.-1.mca"), 5, 0, chunk("block_entities",
                container("minecraft:chest", -860, 70, -1020, "Items", List.of(stack("minecraft:diamond", 3)))
                        .put("Inventory", ListBinaryTag.from(List.of(stack("minecraft:diamond", 7)))),
                container("minecraft:sign", -861, 70, -1020, "Items", List.of(stack("minecraft:diamond", 9)))),
                Compression.ZLIB);
        assertEquals(List.of("Found 1 matching item stacks for 'diamond' with count >= 1",
                "- minecraft:diamond x3 in chunk [-27,-32] mymod:sky at BlockPos[x=-860, y=70, z=-1020]"),
                run("chunkscan diamond", 4));
    }

    @Test
    void missingRegionFolderGivesNoFilesAndNoChunks() {
        // Scans a world that has no region folder, directly and not through the command.
        RegionFileScanner.ScanResult result = RegionFileScanner.scanRegionFilesWithDebug(
                new MinecraftServer(world).getAllLevels().get(0), "diamond", 1);
        assertEquals(List.of(0, 0), List.of(result.regionFilesFound, result.chunksScanned));
    }

    @Test
    void moreThanFiftyMatchesPrintTheFullCountAndFiftyLines() throws Exception {
        RegionFiles.write(world.resolve("dimensions/minecraft/overworld/region/r.0.0.mca"), 0, 0,
                chunk("block_entities", container("minecraft:chest", 0, 64, 0, "Items",
                        Collections.nCopies(51, stack("minecraft:diamond", 1)))), Compression.ZLIB);
        List<String> lines = run("chunkscan diamond", 4);
        assertEquals("Found 51 matching item stacks for 'diamond' with count >= 1", lines.get(0));
        // The header plus 50 stack lines makes 51 lines, while the header still counts all 51
        // matches.
        assertEquals(51, lines.size());
    }
}
