// Stand-in for Brigadier's StringArgumentType: a word, a word or "quoted string", or the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final int kind; // 0 word, 1 string, 2 greedy

    private StringArgumentType(int kind) { this.kind = kind; }

    public static StringArgumentType word() { return new StringArgumentType(0); }
    public static StringArgumentType string() { return new StringArgumentType(1); }
    public static StringArgumentType greedyString() { return new StringArgumentType(2); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String text = kind == 0 ? reader.readUnquotedString() : kind == 1 ? reader.readString() : reader.getRemaining();
        if (kind == 2) reader.setCursor(reader.getString().length());
        if (text.isEmpty()) throw reader.error("Expected a string");
        return text;
    }
}
