package uorb.chunkscanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

/**
 * Writes test worlds: chunk NBT built with adventure-nbt, stored in region files laid out as the
 * game writes them.
 */
final class RegionFiles {
    private RegionFiles() {
    }

    /** A stack in today's format, with an int "count". */
    static CompoundBinaryTag stack(String id, int count) {
        return CompoundBinaryTag.builder().putString("id", id).putInt("count", count).build();
    }

    static CompoundBinaryTag container(String id, int x, int y, int z, String listKey, List<CompoundBinaryTag> items) {
        return CompoundBinaryTag.builder().putString("id", id).putInt("x", x).putInt("y", y).putInt("z", z)
                .put(listKey, ListBinaryTag.from(items)).build();
    }

    /**
     * Writes a region file holding one chunk at local (x, z): the 8 KiB header (locations, then
     * timestamps), then the chunk from sector 2 on, padded to whole 4096-byte sectors.
     */
    static void write(Path regionFile, int x, int z, CompoundBinaryTag chunk, BinaryTagIO.Compression compression)
            throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        BinaryTagIO.writer().write(chunk, payload, compression);
        int sectors = (5 + payload.size() + 4095) / 4096;
        ByteBuffer file = ByteBuffer.allocate((2 + sectors) * 4096);
        file.putInt(4 * (x + z * 32), 2 << 8 | sectors);
        file.position(8192);
        file.putInt(payload.size() + 1).put((byte) (compression == BinaryTagIO.Compression.GZIP ? 1 : 2));
        file.put(payload.toByteArray());
        Files.createDirectories(regionFile.getParent());
        Files.write(regionFile, file.array());
    }
}
