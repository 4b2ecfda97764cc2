// Stand-in for the game itself, as a single-player game runs it: starts the mod's entrypoints from
// fabric.mod.json, opens the world, builds the command dispatcher, then runs typed commands.
// Usage: Main <world folder> [player's permission level, default 4]. A line starting with "/" runs
// as the player in the overworld; any other line runs as the console.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

public final class Main {
    private Main() {
    }

    /** Creates each class that fabric.mod.json lists under the given entrypoint. */
    public static <T> List<T> entrypoints(String key, Class<T> type) throws Exception {
        List<T> created = new ArrayList<>();
        try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement name : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray(key)) {
                created.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
            }
        }
        return created;
    }

    /** Starts the "main", then the "client" entrypoints, and fires the event that fills the dispatcher. */
    public static CommandDispatcher<CommandSourceStack> start() throws Exception {
        entrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        entrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        return dispatcher;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Main <world folder> [permission level 0-4]");
            System.exit(2);
        }
        PermissionLevel level = PermissionLevel.byId(args.length > 1 ? Integer.parseInt(args[1]) : 4);
        CommandDispatcher<CommandSourceStack> dispatcher = start();
        MinecraftServer server = new MinecraftServer(Path.of(args[0]));
        ServerPlayer player = new ServerPlayer(server.getAllLevels().get(0));
        BiConsumer<Component, Boolean> console = (message, failure) ->
                System.out.println((failure ? "[failure] " : "[chat] ") + message.getString());

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            boolean asPlayer = line.startsWith("/");
            try {
                dispatcher.execute(asPlayer ? line.substring(1) : line, asPlayer
                        ? new CommandSourceStack(player, level, console)
                        : new CommandSourceStack(null, PermissionLevel.byId(4), console));
            } catch (CommandSyntaxException e) {
                console.accept(Component.literal(e.getMessage()), true);
            }
        }
    }
}
