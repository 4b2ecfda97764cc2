// Stand-in for Brigadier's CommandDispatcher: holds the registered commands and parses and runs
// typed input against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, ArgumentBuilder<S, ?>> root = new LinkedHashMap<>();

    /** A second command of the same name replaces the first. */
    public void register(LiteralArgumentBuilder<S> command) {
        root.put(command.getName(), command);
    }

    /**
     * Walks the nodes one space-separated argument at a time. Nodes whose requires() refuses the
     * source count as absent.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        Map<String, ArgumentBuilder<S, ?>> children = root;
        ArgumentBuilder<S, ?> node = null;
        do {
            if (node != null) {
                reader.skip(); // the space after the previous argument
            }
            int start = reader.getCursor();
            CommandSyntaxException error = null;
            ArgumentBuilder<S, ?> next = null;
            // The first child that passes its requirement and parses up to a space or the end is
            // taken, with no backtracking. Real Brigadier parses every relevant child and keeps
            // the best result.
            for (ArgumentBuilder<S, ?> child : children.values()) {
                if (!child.getRequirement().test(source)) {
                    continue;
                }
                reader.setCursor(start);
                try {
                    child.parse(reader, context);
                    if (!reader.canRead() || reader.peek() == ' ') {
                        next = child;
                        break;
                    }
                    error = new CommandSyntaxException("Expected a space after argument '" + child.getName()
                            + "', found: " + reader.getRemaining());
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) {
                if (error != null) {
                    throw error;
                }
                throw new CommandSyntaxException(node == null ? "Unknown command: " + input
                        : "Unexpected text after the last argument: " + reader.getRemaining());
            }
            node = next;
            children = next.getChildren();
        } while (reader.canRead());
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command, more arguments expected: " + input);
        }
        return node.getCommand().run(context);
    }
}
