// Stand-in for Minecraft's ServerPlayer: a player standing in one level.
package net.minecraft.server.level;

public class ServerPlayer {
    private final ServerLevel level;

    public ServerPlayer(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }
}
