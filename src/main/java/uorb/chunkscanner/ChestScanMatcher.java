/*
 * Compares item ids after normalizing case, surrounding whitespace and namespace, and filters
 * lists of scanned container stacks down to the ones holding a requested item. The nested record
 * carries one stack's id, count, block position, chunk coordinates and dimension text.
 */
package uorb.chunkscanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;

public final class ChestScanMatcher {
    private ChestScanMatcher() {
    }

    public static boolean matches(String requestedItem, String actualItem) {
        return normalize(requestedItem).equals(normalize(actualItem));
    }

    public static String normalize(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        // An id without a colon gets the minecraft namespace, so " Diamond " becomes
        // "minecraft:diamond", while "mymod:ruby" is kept as it is apart from case.
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        if (trimmed.contains(":")) {
            return trimmed;
        }

        return "minecraft:" + trimmed;
    }

    public static List<ChestScanSlot> findMatches(List<ChestScanSlot> slots, String requestedItem) {
        List<ChestScanSlot> matches = new ArrayList<>();
        String normalizedRequested = normalize(requestedItem);

        for (ChestScanSlot slot : slots) {
            // A stack with a count of zero or less is left out even when its id matches.
            if (normalize(slot.itemId()).equals(normalizedRequested) && slot.count() > 0) {
                matches.add(slot);
            }
        }

        return matches;
    }

    public record ChestScanSlot(
            String itemId,
            int count,
            BlockPos position,
            int chunkX,
            int chunkZ,
            String dimension
    ) {
    }
}
