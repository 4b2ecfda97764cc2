// Stand-in for Minecraft's CompoundTag, over adventure-nbt's CompoundBinaryTag. Each getter is empty
// when the key is missing or holds another kind of tag; the number getters take any number tag.
package net.minecraft.nbt;

import java.util.Optional;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

public class CompoundTag {
    private final CompoundBinaryTag tag;

    public CompoundTag(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    public boolean contains(String key) {
        return tag.get(key) != null;
    }

    public Optional<CompoundTag> getCompound(String key) {
        return get(key, CompoundBinaryTag.class).map(CompoundTag::new);
    }

    public Optional<ListTag> getList(String key) {
        return get(key, ListBinaryTag.class).map(ListTag::new);
    }

    public Optional<String> getString(String key) {
        return get(key, StringBinaryTag.class).map(StringBinaryTag::value);
    }

    public Optional<Integer> getInt(String key) {
        return get(key, NumberBinaryTag.class).map(NumberBinaryTag::intValue);
    }

    public Optional<Short> getShort(String key) {
        return get(key, NumberBinaryTag.class).map(NumberBinaryTag::shortValue);
    }

    public Optional<Byte> getByte(String key) {
        return get(key, NumberBinaryTag.class).map(NumberBinaryTag::byteValue);
    }

    private <T extends BinaryTag> Optional<T> get(String key, Class<T> type) {
        BinaryTag value = tag.get(key);
        return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
    }

    @Override
    public String toString() {
        // Gives adventure-nbt's own text form, not the SNBT text that Minecraft's CompoundTag
        // prints.
        return tag.toString();
    }
}
