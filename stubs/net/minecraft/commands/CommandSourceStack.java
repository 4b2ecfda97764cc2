// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console), at
// which permission level, and where its messages go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final PermissionSet permissions;
    private final BiConsumer<Component, Boolean> output;

    /**
     * player is null for the console. output gets each message, with true for a failure.
     */
    public CommandSourceStack(ServerPlayer player, PermissionLevel level, BiConsumer<Component, Boolean> output) {
        this.player = player;
        this.permissions = new PermissionSet(level);
        this.output = output;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /** broadcastToOps is not used: there are no other operators to echo to. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get(), false);
    }

    public void sendFailure(Component message) {
        output.accept(message, true);
    }
}
