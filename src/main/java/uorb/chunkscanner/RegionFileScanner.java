/*
 * Finds container stacks of a requested item in one dimension by reading its region files from
 * disk instead of from loaded chunks. Each .mca file is read whole, and the 32 by 32 chunk
 * location header is walked to find each stored chunk. Each chunk is decompressed into NBT, its
 * container block entities are located and their item lists are read. Stacks whose id matches the
 * query and whose count reaches the minimum are added to a shared match list. A one-element array
 * carries the chunk total across files, and progress is printed to standard output.
 */
package uorb.chunkscanner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import uorb.chunkscanner.ChestScanMatcher.ChestScanSlot;

/**
 * Scans MCA region files directly from the world directory on disk.
 */
public class RegionFileScanner {

    /**
     * Mutable holder for one dimension's scan. regionFilesFound counts the .mca files listed,
     * including files that later failed to parse, and chunksScanned counts only chunks whose NBT
     * was decoded.
     */
    public static class ScanResult {
        public List<ChestScanSlot> matches;
        public int regionFilesFound;
        public int chunksScanned;

        public ScanResult(List<ChestScanSlot> matches, int regionFilesFound, int chunksScanned) {
            this.matches = matches;
            this.regionFilesFound = regionFilesFound;
            this.chunksScanned = chunksScanned;
        }
    }

    /**
     * Missing or unreadable region directories give an empty result with zero counts instead of an
     * exception. An exception from one region file is caught and logged so the remaining files are
     * still scanned.
     */
    public static ScanResult scanRegionFilesWithDebug(ServerLevel level, String itemQuery, int minimumCount) {
        List<ChestScanSlot> matches = new ArrayList<>();

        // Get the dimension directory
        String dimensionPath = getDimensionPath(level);
        Path worldPath = level.getServer().getWorldPath(LevelResource.ROOT);
        // For the overworld this resolves to <world root>/dimensions/minecraft/overworld/region.
        Path regionDir = worldPath.resolve(dimensionPath).resolve("region");

        System.out.println("[ChunkScanner] Scanning " + level.dimension().identifier());
        System.out.println("[ChunkScanner] World path: " + worldPath);
        System.out.println("[ChunkScanner] Dimension path: " + dimensionPath);
        System.out.println("[ChunkScanner] Full region dir: " + regionDir);

        // Before returning empty, the world root's entries are printed so a wrong dimension layout
        // can be seen in the log.
        if (!Files.exists(regionDir)) {
            System.out.println("[ChunkScanner] Region directory does not exist!");
            // List what actually exists
            File[] entries = worldPath.toFile().listFiles();
            if (entries != null) {
                System.out.println("[ChunkScanner] Contents of world path:");
                for (File entry : entries) {
                    System.out.println("[ChunkScanner]   - " + entry.getName() + (entry.isDirectory() ? "/" : ""));
                }
            }
            return new ScanResult(matches, 0, 0);
        }

        // Only names ending in .mca are taken; listFiles returns null when the path is not a
        // directory or cannot be read.
        File[] regionFiles = regionDir.toFile().listFiles((dir, name) -> name.endsWith(".mca"));
        if (regionFiles == null) {
            System.out.println("[ChunkScanner] No region files found (listFiles returned null)");
            return new ScanResult(matches, 0, 0);
        }

        System.out.println("[ChunkScanner] Found " + regionFiles.length + " region files");

        // A one-element array lets scanMCAFile increment the total across calls, since Java passes
        // the int itself by value.
        int[] chunksScanned = {0};

        for (File regionFile : regionFiles) {
            try {
                // scanMCAFile appends to matches in place, so matches from earlier files are kept
                // when a later file fails partway.
                scanMCAFile(regionFile, level, itemQuery, minimumCount, matches, chunksScanned);
            } catch (Exception e) {
                System.out.println("[ChunkScanner] Error scanning " + regionFile.getName() + ": " + e.getMessage());
                e.printStackTrace();
            }
        }

        System.out.println("[ChunkScanner] Finished scanning " + level.dimension().identifier() +
                ": " + chunksScanned[0] + " chunks, " + matches.size() + " items found");

        return new ScanResult(matches, regionFiles.length, chunksScanned[0]);
    }

    /**
     * Same scan, keeping only the matches and dropping the file and chunk counts.
     */
    public static List<ChestScanSlot> scanRegionFiles(ServerLevel level, String itemQuery, int minimumCount) {
        return scanRegionFilesWithDebug(level, itemQuery, minimumCount).matches;
    }

    private static void scanMCAFile(File regionFile, ServerLevel level, String itemQuery, int minimumCount,
                                   List<ChestScanSlot> matches, int[] chunksScanned) throws IOException {
        // The whole region file is held in memory, and every offset below indexes into this array.
        byte[] regionData = Files.readAllBytes(regionFile.toPath());

        // Parse region coordinates from filename (r.X.Z.mca)
        String[] parts = regionFile.getName().replace(".mca", "").split("\\.");
        // Removing ".mca" and splitting on dots gives parts like ["r", "-1", "2"] for r.-1.2.mca,
        // so regionX = -1 and regionZ = 2. A name not in this shape throws here before any chunk
        // is read, and scanRegionFilesWithDebug catches it.
        int regionX = Integer.parseInt(parts[1]);
        int regionZ = Integer.parseInt(parts[2]);

        // MCA header: 4096 bytes of location data (4 bytes per chunk * 1024 chunks)
        int chunkCount = 0;
        // These counters and sampleItemsSeen are local to one file and only feed the log lines;
        // they start again at zero for each file.
        int errorCount = 0;
        int chunksWithBlockEntities = 0;
        int containersWithItems = 0;
        int sampleItemsSeen = 0;
        for (int chunkX = 0; chunkX < 32; chunkX++) {
            for (int chunkZ = 0; chunkZ < 32; chunkZ++) {
                try {
                    // Each header entry is 4 bytes, indexed by chunkX + chunkZ * 32. For example,
                    // local chunk (3, 1) has its entry at byte 4 * (3 + 32) = 140.
                    int offset = 4 * (chunkX + chunkZ * 32);
                    if (offset + 4 > regionData.length) {
                        continue;
                    }

                    // Big-endian 32-bit entry: the top three bytes give the sector where the chunk
                    // starts, and the low byte gives its sector count, which is not used here.
                    int locationValue = ((regionData[offset] & 0xFF) << 24) |
                                       ((regionData[offset + 1] & 0xFF) << 16) |
                                       ((regionData[offset + 2] & 0xFF) << 8) |
                                       (regionData[offset + 3] & 0xFF);

                    // An entry of zero means no chunk is stored in that slot.
                    if (locationValue == 0) {
                        continue; // Chunk not generated
                    }

                    // Sectors are 4096 bytes. For example, an entry of 0x00000201 gives sector 2,
                    // so the chunk starts at byte 8192.
                    int sectorOffset = (locationValue >> 8) * 4096;
                    if (sectorOffset + 4 > regionData.length) {
                        continue;
                    }

                    // Read chunk length and compression type
                    int chunkLength = ((regionData[sectorOffset] & 0xFF) << 24) |
                                     ((regionData[sectorOffset + 1] & 0xFF) << 16) |
                                     ((regionData[sectorOffset + 2] & 0xFF) << 8) |
                                     (regionData[sectorOffset + 3] & 0xFF);

                    // The stored length counts the compression byte plus the compressed payload.
                    // The payload therefore starts at sectorOffset + 5 and is chunkLength - 1
                    // bytes long, and chunks that would run past the end of the file are skipped.
                    if (sectorOffset + 5 + chunkLength > regionData.length) {
                        continue;
                    }

                    int compressionType = regionData[sectorOffset + 4] & 0xFF;

                    // Decompress and parse NBT
                    CompoundTag chunkData = null;
                    // Only GZIP (1) and ZLIB (2) payloads are decoded. Any other compression type
                    // reaches the default branch, where continue skips to the next chunk without
                    // counting it.
                    switch (compressionType) {
                        case 1: // GZIP
                            try (GZIPInputStream gzis = new GZIPInputStream(
                                    new ByteArrayInputStream(regionData, sectorOffset + 5, chunkLength - 1))) {
                                chunkData = NbtIo.read(new DataInputStream(new BufferedInputStream(gzis)));
                            }
                            break;
                        case 2: // ZLIB
                            try (InflaterInputStream iis = new InflaterInputStream(
                                    new ByteArrayInputStream(regionData, sectorOffset + 5, chunkLength - 1))) {
                                chunkData = NbtIo.read(new DataInputStream(new BufferedInputStream(iis)));
                            }
                            break;
                        default:
                            continue;
                    }

                    if (chunkData == null) {
                        continue;
                    }

                    // Both counters rise only after NBT was decoded, so skipped or failed chunks
                    // are not counted.
                    chunksScanned[0]++;
                    chunkCount++;

                    // Chunks are stored in "Level" compound - get it if present
                    CompoundTag levelTag = chunkData;
                    // Older chunks wrap their data in a "Level" compound, while newer ones keep it
                    // at the root; levelTag falls back to the root when Level is absent or not a
                    // compound.
                    if (chunkData.contains("Level")) {
                        levelTag = chunkData.getCompound("Level").orElse(chunkData);
                    }

                    // Converts local coordinates to world chunk coordinates. For example, region
                    // -1 with local chunk 5 gives -32 + 5 = -27.
                    int worldChunkX = regionX * 32 + chunkX;
                    int worldChunkZ = regionZ * 32 + chunkZ;

                    // Scan for block entities (containers)
                    // Try multiple possible locations for block entities
                    ListTag blockEntities = new ListTag();

                    // 1. Try old format: Level.TileEntities
                    if (levelTag.contains("TileEntities")) {
                        // The first key found wins: TileEntities in levelTag, then block_entities
                        // in levelTag, then block_entities at the chunk root. A key that exists
                        // but is not a list yields an empty list.
                        blockEntities = levelTag.getList("TileEntities").orElse(new ListTag());
                    }
                    // 2. Try new format: Level.block_entities
                    else if (levelTag.contains("block_entities")) {
                        blockEntities = levelTag.getList("block_entities").orElse(new ListTag());
                    }
                    // 3. Try chunk root level: block_entities
                    else if (chunkData.contains("block_entities")) {
                        blockEntities = chunkData.getList("block_entities").orElse(new ListTag());
                    }

                    if (blockEntities != null && !blockEntities.isEmpty()) {
                        chunksWithBlockEntities++;
                        for (int i = 0; i < blockEntities.size(); i++) {
                            // Entries that are not compounds are skipped.
                            CompoundTag blockEntity = blockEntities.getCompound(i).orElse(null);
                            if (blockEntity == null) continue;

                            String id = blockEntity.getString("id").orElse("");
                            // Non-container block entities are skipped before their coordinates or
                            // contents are read.
                            if (!isContainer(id)) continue;

                            // Missing coordinates default to 0, so such a container is reported at
                            // the 0 coordinate on that axis.
                            int x = blockEntity.getInt("x").orElse(0);
                            int y = blockEntity.getInt("y").orElse(0);
                            int z = blockEntity.getInt("z").orElse(0);

                            // Scan block entity contents (can have "Items" or "Inventory" list)
                            ListTag items = new ListTag();

                            // Items takes precedence over Inventory; a container with neither has
                            // an empty list and contributes nothing.
                            if (blockEntity.contains("Items")) {
                                items = blockEntity.getList("Items").orElse(new ListTag());
                            } else if (blockEntity.contains("Inventory")) {
                                items = blockEntity.getList("Inventory").orElse(new ListTag());
                            }

                            if (!items.isEmpty()) {
                                containersWithItems++;
                            }

                            for (int j = 0; j < items.size(); j++) {
                                CompoundTag item = items.getCompound(j).orElse(null);
                                if (item == null) continue;

                                String itemId = item.getString("id").orElse("");

                                // The count stays 0 when neither Count nor count is present or no
                                // numeric read succeeds. Because the minimum is always at least 1,
                                // such stacks never match.
                                int count = 0;
                                if (item.contains("Count")) {
                                    // Try multiple types - Count can be byte, int, or short
                                    if (item.getByte("Count").isPresent()) {
                                        count = item.getByte("Count").orElse((byte)0) & 0xFF;
                                    } else if (item.getInt("Count").isPresent()) {
                                        count = item.getInt("Count").orElse(0);
                                    } else if (item.getShort("Count").isPresent()) {
                                        count = item.getShort("Count").orElse((short)0);
                                    }
                                } else if (item.contains("count")) {
                                    // Also try lowercase "count"
                                    if (item.getByte("count").isPresent()) {
                                        // The lowercase key is read only when "Count" is absent,
                                        // using the same type order and byte masking.
                                        count = item.getByte("count").orElse((byte)0) & 0xFF;
                                    } else if (item.getInt("count").isPresent()) {
                                        count = item.getInt("count").orElse(0);
                                    } else if (item.getShort("count").isPresent()) {
                                        count = item.getShort("count").orElse((short)0);
                                    }
                                }

                                // Debug: log a sample of items seen and their counts (limit verbosity)
                                if (sampleItemsSeen < 20) {
                                    sampleItemsSeen++;
                                    System.out.println("[ChunkScanner] sample item in container " + id + " at " + x + "," + y + "," + z + ": itemId='" + itemId + "' count=" + count + " (Count tag present=" + (item.contains("Count") || item.contains("count")) + ")");
                                    if (count == 0) {
                                        // print NBT for deeper inspection
                                        System.out.println("[ChunkScanner] sample item NBT: " + item.toString());
                                        if (item.contains("Count")) {
                                            System.out.println("[ChunkScanner] Count raw present, byte=" + item.getByte("Count").orElse((byte)0) + ", int=" + item.getInt("Count").orElse(0) + ", short=" + item.getShort("Count").orElse((short)0));
                                        }
                                        if (item.contains("count")) {
                                            System.out.println("[ChunkScanner] count raw present, byte=" + item.getByte("count").orElse((byte)0) + ", int=" + item.getInt("count").orElse(0) + ", short=" + item.getShort("count").orElse((short)0));
                                        }
                                    }
                                }

                                // The id is compared after ChestScanMatcher normalization, so a
                                // query of "Diamond" matches "minecraft:diamond". The minimum is
                                // inclusive.
                                if (ChestScanMatcher.matches(itemQuery, itemId) && count >= minimumCount) {
                                    // Each matching stack becomes its own entry at its container's
                                    // position, so a chest with two matching stacks yields two
                                    // entries with the same BlockPos.
                                    matches.add(new ChestScanSlot(
                                            itemId,
                                            count,
                                            new BlockPos(x, y, z),
                                            worldChunkX,
                                            worldChunkZ,
                                            level.dimension().identifier().toString()
                                    ));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failing chunk is counted and skipped. Only the first three failures per
                    // file are printed, but every failure appears in the file's summary count.
                    errorCount++;
                    if (errorCount <= 3) {
                        System.out.println("[ChunkScanner] Error scanning chunk " + chunkX + "," + chunkZ +
                            " in " + regionFile.getName() + ": " + e.getClass().getSimpleName() + " - " + e.getMessage());
                    }
                }
            }
        }

        // Files where no chunk was decoded and nothing failed produce no summary line.
        if (chunkCount > 0 || errorCount > 0) {
            System.out.println("[ChunkScanner] " + regionFile.getName() + ": " + chunkCount + " chunks read, " +
                chunksWithBlockEntities + " with block_entities, " + containersWithItems + " with items, " + errorCount + " errors");
        }
    }

    /**
     * Maps a dimension id to its folder under the world root. For example, "mymod:sky" becomes
     * dimensions/mymod/sky, and the three named cases give the same form for the vanilla
     * dimensions.
     */
    private static String getDimensionPath(ServerLevel level) {
        String id = level.dimension().identifier().toString();
        return switch (id) {
            case "minecraft:overworld" -> "dimensions/minecraft/overworld";
            case "minecraft:the_nether" -> "dimensions/minecraft/the_nether";
            case "minecraft:the_end" -> "dimensions/minecraft/the_end";
            default -> {
                // For custom dimensions: dimensions/{namespace}/{path}
                yield "dimensions/" + id.replace(':', '/');
            }
        };
    }

    /**
     * Substring tests on the block-entity id, so any id containing one of these words counts as a
     * container. For example, minecraft:blast_furnace matches through "furnace", and a modded id
     * containing "chest" matches too.
     */
    private static boolean isContainer(String id) {
        return id.contains("chest")
                || id.contains("barrel")
                || id.contains("hopper")
                || id.contains("dispenser")
                || id.contains("dropper")
                || id.contains("furnace")
                || id.contains("shulker")
                || id.contains("trapped_chest")
                || id.contains("brewing_stand")
                || id.contains("beacon")
                || id.contains("comparator");
    }
}
