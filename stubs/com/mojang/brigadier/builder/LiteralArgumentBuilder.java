// Stand-in for Brigadier's LiteralArgumentBuilder: a fixed word such as a command's name.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    public LiteralArgumentBuilder(String literal) {
        super(literal);
    }

    @Override
    public void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        // On a mismatch the cursor is left past the word, whereas Brigadier's literal node leaves
        // it unmoved.
        String word = reader.readWhile(c -> c != ' ');
        if (!word.equals(getName())) {
            throw new CommandSyntaxException("Unknown command: " + word);
        }
    }
}
