// Stand-in for Minecraft's NbtIo: the parsing is handed to adventure-nbt.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

import net.kyori.adventure.nbt.BinaryTagIO;

public final class NbtIo {
    private NbtIo() {
    }

    /** Reads one uncompressed, named root compound. */
    public static CompoundTag read(DataInput input) throws IOException {
        return new CompoundTag(BinaryTagIO.unlimitedReader().read(input));
    }
}
