// Stand-in for Minecraft's server: a world folder and its levels. It opens the overworld, the
// nether and the end, then one level for every other <world>/dimensions/<namespace>/<path> folder.
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldPath;
    private final List<ServerLevel> levels = new ArrayList<>();

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        Set<Identifier> dimensions = new LinkedHashSet<>(List.of(
                Identifier.fromNamespaceAndPath("minecraft", "overworld"),
                Identifier.fromNamespaceAndPath("minecraft", "the_nether"),
                Identifier.fromNamespaceAndPath("minecraft", "the_end")));
        File[] namespaces = worldPath.resolve("dimensions").toFile().listFiles(File::isDirectory);
        for (File namespace : namespaces == null ? new File[0] : namespaces) {
            for (File path : namespace.listFiles(File::isDirectory)) {
                dimensions.add(Identifier.fromNamespaceAndPath(namespace.getName(), path.getName()));
            }
        }
        for (Identifier dimension : dimensions) {
            levels.add(new ServerLevel(this, new ResourceKey(dimension)));
        }
    }

    /** LevelResource.ROOT, the only resource asked for, is the world folder itself. */
    public Path getWorldPath(LevelResource resource) {
        return worldPath;
    }

    /** The overworld comes first. */
    public List<ServerLevel> getAllLevels() {
        return levels;
    }
}
