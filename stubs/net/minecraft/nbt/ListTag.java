// Stand-in for Minecraft's ListTag, over adventure-nbt's ListBinaryTag.
package net.minecraft.nbt;

import java.util.Optional;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public class ListTag {
    private final ListBinaryTag tag;

    public ListTag() {
        this(ListBinaryTag.empty());
    }

    ListTag(ListBinaryTag tag) {
        this.tag = tag;
    }

    public int size() {
        return tag.size();
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    /** Empty when the index is out of range or the element is no compound. */
    public Optional<CompoundTag> getCompound(int index) {
        if (index < 0 || index >= tag.size() || !(tag.get(index) instanceof CompoundBinaryTag element)) {
            return Optional.empty();
        }
        return Optional.of(new CompoundTag(element));
    }
}
