/*
 * Registers the operator-only /chunkscan command, which takes an item id and an optional minimum
 * stack size. A player running it gets an immediate acknowledgement, and a new thread then asks
 * RegionFileScanner to scan every level of the server. That thread adds up the region-file and
 * chunk totals across the levels and reports either those totals or a match summary. At most
 * MAX_RESULTS matching stacks are listed. The two-argument runScan overload does the same work on
 * the calling thread.
 */
package uorb.chunkscanner;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;

import uorb.chunkscanner.ChestScanMatcher.ChestScanSlot;

public final class ChunkScannerCommand {
    /**
     * Caps only the listed lines; the summary still reports the full number of matches.
     */
    private static final int MAX_RESULTS = 50;

    public static void register() {
        // The dispatcher tree is built inside the Fabric registration callback, so the command is
        // added whenever the server builds its command dispatcher.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Produces /chunkscan <item> [minimum], usable only at permission level 4. Brigadier's
        // string() argument takes one plain word or a quoted string, so a namespaced id such as
        // minecraft:diamond has to be written in quotes because the colon is not allowed unquoted.
        // The minimum must be at least 1.
        dispatcher.register(Commands.literal("chunkscan")
                .requires(source -> source.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(4))))
                .then(Commands.argument("item", StringArgumentType.string())
                        .executes(ChunkScannerCommand::runScan)
                        .then(Commands.argument("minimum", IntegerArgumentType.integer(1))
                                .executes(ChunkScannerCommand::runScanWithMinimum))));
    }

    private static int runScan(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Without a minimum argument, any stack with a positive count that matches the item is
        // reported.
        return runScanAsync(context, 1);
    }

    private static int runScanWithMinimum(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        int minimumCount = IntegerArgumentType.getInteger(context, "minimum");
        return runScanAsync(context, minimumCount);
    }

    /**
     * Returns 1 as soon as the thread is started, so the command's result says nothing about
     * whether the scan found or failed anything; the outcome arrives later as chat messages.
     */
    private static int runScanAsync(CommandContext<CommandSourceStack> context, int minimumCount) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = null;

        try {
            // Console and command-block sources fail here and get a plain failure message instead
            // of a Brigadier syntax error.
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("You must be a player to run this command."));
            return 1;
        }

        String itemQuery = StringArgumentType.getString(context, "item");
        // The player's level is only used to reach the server; the scan covers all of the server's
        // levels, not just the one the player is in.
        ServerLevel level = player.level();

        source.sendSuccess(() -> Component.literal(
                "Starting chunk scan for '" + itemQuery + "' (minimum " + minimumCount + "). " +
                "This runs in background."
        ), false);

        // Run scan in background thread
        new Thread(() -> {
            try {
                // Runs off the command's thread, so the command returns without waiting for the
                // disk reads. Every message below is sent from this background thread.
                List<ChestScanSlot> allMatches = new ArrayList<>();
                int totalRegionFiles = 0;
                int totalChunksScanned = 0;

                if (level.getServer() != null) {
                    // Each level is scanned on its own, and its matches are appended in the order
                    // getAllLevels yields the levels, which also decides which stacks make it into
                    // the listed first 50.
                    for (ServerLevel serverLevel : level.getServer().getAllLevels()) {
                        RegionFileScanner.ScanResult result = 
                            RegionFileScanner.scanRegionFilesWithDebug(serverLevel, itemQuery, minimumCount);
                        allMatches.addAll(result.matches);
                        totalRegionFiles += result.regionFilesFound;
                        totalChunksScanned += result.chunksScanned;
                    }
                }

                // Reporting the totals when nothing matched shows whether any region files and
                // chunks were read at all. For example, zero region files points to a wrong
                // directory rather than a missing item.
                if (allMatches.isEmpty()) {
                    final String msg = "No matches found. Scanned " + totalRegionFiles + " region files, " + 
                                 totalChunksScanned + " chunks for '" + itemQuery + "' with count >= " + minimumCount + ".";
                    source.sendSuccess(() -> Component.literal(msg), false);
                    return;
                }

                // Keeps the first MAX_RESULTS matches in scan order. For example, 120 matches give
                // a summary of 120 and 50 listed lines.
                List<ChestScanSlot> limitedMatches = allMatches.stream()
                    .limit(MAX_RESULTS)
                    .toList();

                final String summaryMsg = "Found " + allMatches.size() + " matching item stacks for '" + itemQuery +
                        "' with count >= " + minimumCount;
                source.sendSuccess(() -> Component.literal(summaryMsg), false);

                for (ChestScanSlot match : limitedMatches) {
                    source.sendSuccess(() -> Component.literal(
                            "- " + match.itemId() + " x" + match.count() + " in chunk [" + match.chunkX() + "," + match.chunkZ() + "] " +
                                    match.dimension() + " at " + match.position()), false);
                }

            } catch (Exception ex) {
                // Any exception ends the whole scan, and matches gathered before the failure are
                // not reported. Errors inside a single region file or chunk are caught in
                // RegionFileScanner and do not reach this handler.
                source.sendFailure(Component.literal("Chunk scan failed: " + ex.getMessage()));
                ex.printStackTrace();
            }
        }, "chunkscanner-scan-thread").start();

        return 1;
    }

    /**
     * Does the same scan and reporting as the background path, but blocks the calling thread until
     * every level has been read. Here getPlayerOrException's exception propagates to Brigadier
     * instead of producing the custom message.
     */
    private static int runScan(CommandContext<CommandSourceStack> context, int minimumCount) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String itemQuery = StringArgumentType.getString(context, "item");

        ServerLevel level = player.level();
        
        List<ChestScanSlot> allMatches = new ArrayList<>();
        int totalRegionFiles = 0;
        int totalChunksScanned = 0;

        // Scan all dimensions
        if (level.getServer() != null) {
            // Totals are summed across all levels, so the "no matches" message reports the whole
            // server, not one dimension.
            for (ServerLevel serverLevel : level.getServer().getAllLevels()) {
                RegionFileScanner.ScanResult result = 
                    RegionFileScanner.scanRegionFilesWithDebug(serverLevel, itemQuery, minimumCount);
                allMatches.addAll(result.matches);
                totalRegionFiles += result.regionFilesFound;
                totalChunksScanned += result.chunksScanned;
            }
        }

        if (allMatches.isEmpty()) {
            final String msg = "No matches found. Scanned " + totalRegionFiles + " region files, " + 
                         totalChunksScanned + " chunks for '" + itemQuery + "' with count >= " + minimumCount + ".";
            source.sendSuccess(() -> Component.literal(msg), false);
            return 1;
        }

        List<ChestScanSlot> limitedMatches = allMatches.stream()
                .limit(MAX_RESULTS)
                .toList();

        final String summaryMsg = "Found " + allMatches.size() + " matching item stacks for '" + itemQuery +
                "' with count >= " + minimumCount;
        source.sendSuccess(() -> Component.literal(summaryMsg), false);

        for (ChestScanSlot match : limitedMatches) {
            source.sendSuccess(() -> Component.literal(
                    "- " + match.itemId() + " x" + match.count() + " in chunk [" + match.chunkX() + "," + match.chunkZ() + "] " +
                            match.dimension() + " at " + match.position()), false);
        }

        return 1;
    }
}
