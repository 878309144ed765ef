// Stand-in for Brigadier's CommandDispatcher: holds the command tree, executes and completes input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.*;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    public LiteralArgumentBuilder<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            if (node != root) reader.skip(); // the space ending the previous token
            ArgumentBuilder<S, ?> next = step(node, reader, args);
            if (next == null) throw reader.error(node == root ? UNKNOWN : "Incorrect argument for command");
            node = next;
        }
        if (node.getCommand() == null) throw reader.error(UNKNOWN);
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    @SuppressWarnings("unchecked")
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        ArgumentBuilder<S, ?> node = root, next;
        int start;
        while (true) { // walk the complete tokens (followed by a space)
            start = reader.getCursor();
            try { next = step(node, reader, args); } catch (CommandSyntaxException e) { next = null; }
            if (next == null || !reader.canRead()) break;
            reader.skip();
            node = next;
        }
        SuggestionsBuilder all = new SuggestionsBuilder(input, start);
        if (next == null && input.indexOf(' ', start) >= 0) return all.buildFuture();
        if (next != null) args.remove(next.getName()); // the last token is partial
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (child instanceof LiteralArgumentBuilder) {
                String name = child.getName();
                if (name.toLowerCase(Locale.ROOT).startsWith(all.getRemainingLowerCase())) all.suggest(name);
            } else if (((RequiredArgumentBuilder<S, ?>) child).getSuggestionsProvider() != null) {
                try {
                    futures.add(((RequiredArgumentBuilder<S, ?>) child).getSuggestionsProvider()
                        .getSuggestions(new CommandContext<>(source, args), new SuggestionsBuilder(input, start)));
                } catch (CommandSyntaxException ignored) { // no suggestions from this argument
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenApply(v -> {
            futures.forEach(f -> f.join().getList().forEach(s -> all.suggest(s.getText())));
            return all.build();
        });
    }

    // The child for the token at the cursor: a literal equal to the next word, else the first argument that
    // parses up to a space or the end. If none: the last parse error, or null with the cursor after the word.
    private ArgumentBuilder<S, ?> step(ArgumentBuilder<S, ?> node, StringReader reader, Map<String, Object> args)
            throws CommandSyntaxException {
        String input = reader.getString();
        int start = reader.getCursor(), end = input.indexOf(' ', start);
        if (end < 0) end = input.length();
        ArgumentBuilder<S, ?> literal = node.getChild(input.substring(start, end));
        if (literal instanceof LiteralArgumentBuilder) {
            reader.setCursor(end);
            return literal;
        }
        CommandSyntaxException error = null;
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (!(child instanceof RequiredArgumentBuilder<?, ?> arg)) continue;
            try {
                Object value = arg.getType().parse(reader);
                if (!reader.canRead() || reader.peek() == ' ') {
                    args.put(arg.getName(), value);
                    return child;
                }
            } catch (CommandSyntaxException e) {
                error = e;
            }
            reader.setCursor(start);
        }
        if (error != null) throw error;
        reader.setCursor(end);
        return null;
    }
}
