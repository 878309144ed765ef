// Stand-in for Brigadier's ArgumentBuilder: a command tree node that is also its own builder.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import java.util.*;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final String name;
    private final Map<String, ArgumentBuilder<S, ?>> children = new LinkedHashMap<>();
    private Command<S> command;

    protected ArgumentBuilder(String name) { this.name = name; }

    protected abstract T getThis();

    public String getName() { return name; }

    // A child with the same name is replaced.
    public T then(ArgumentBuilder<S, ?> argument) {
        children.put(argument.getName(), argument);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() { return command; }
    public ArgumentBuilder<S, ?> getChild(String name) { return children.get(name); }
    public Collection<ArgumentBuilder<S, ?>> getChildren() { return children.values(); }
}
