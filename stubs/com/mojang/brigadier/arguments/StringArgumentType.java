// Stand-in for Brigadier's StringArgumentType: one word of letters, digits and _ - . +, or a phrase
// in double or single quotes.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    public static StringArgumentType string() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'')) {
            char quote = reader.peek();
            reader.skip();
            // Backslash escapes are not handled inside quotes, unlike real Brigadier.
            String phrase = reader.readWhile(c -> c != quote);
            if (!reader.canRead()) {
                throw new CommandSyntaxException("Unclosed quoted string: " + quote + phrase);
            }
            reader.skip();
            return phrase;
        }
        // Non-ASCII letters and digits pass here, while real Brigadier's unquoted strings allow
        // only ASCII ones.
        String word = reader.readWhile(c -> Character.isLetterOrDigit(c) || "_-.+".indexOf(c) >= 0);
        if (word.isEmpty()) {
            throw new CommandSyntaxException("Expected a string, found: " + reader.getRemaining());
        }
        return word;
    }
}
