// Stand-in for Brigadier's StringReader: a cursor over a command string.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public String readUnquotedString() { // ASCII letters, digits and _-.+
        int start = cursor;
        while (canRead() && (peek() < 128 && Character.isLetterOrDigit(peek()) || "_-.+".indexOf(peek()) >= 0)) cursor++;
        return string.substring(start, cursor);
    }

    // At a quote: reads "text", where \ makes the next char (" or \) literal.
    public String readQuotedString() throws CommandSyntaxException {
        StringBuilder result = new StringBuilder();
        for (int i = cursor + 1; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '"') {
                cursor = i + 1;
                return result.toString();
            }
            result.append(c == '\\' && i + 1 < string.length() ? string.charAt(++i) : c);
        }
        cursor = string.length();
        throw error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        return canRead() && peek() == '"' ? readQuotedString() : readUnquotedString();
    }

    // "<message>: <input up to the cursor><--[HERE]"
    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + ": " + string.substring(0, cursor) + "<--[HERE]");
    }
}
