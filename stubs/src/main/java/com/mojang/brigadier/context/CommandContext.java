// Replacement for Mojang brigadier: the result of parsing a command, handed to the command and to suggestion providers.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Map;

/**
 * Unlike Brigadier, this stub carries no redirect modifier or fork flag and does not override
 * equals or hashCode. Two contexts with the same contents therefore compare unequal here.
 */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final CommandNode<S> rootNode;
    private final List<ParsedCommandNode<S>> nodes;
    private final StringRange range;
    private final CommandContext<S> child;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
                          CommandNode<S> rootNode, List<ParsedCommandNode<S>> nodes, StringRange range,
                          CommandContext<S> child) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.rootNode = rootNode;
        this.nodes = nodes;
        this.range = range;
        this.child = child;
    }

    public CommandContext<S> copyFor(S source) {
        if (this.source == source) {
            return this;
        }
        return new CommandContext<>(source, input, arguments, command, rootNode, nodes, range, child);
    }

    public CommandContext<S> getChild() { return child; }

    public CommandContext<S> getLastChild() {
        CommandContext<S> result = this;
        while (result.child != null) {
            result = result.child;
        }
        return result;
    }

    public Command<S> getCommand() { return command; }
    public S getSource() { return source; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object result = argument.getResult();
        // int.class and the like are matched against their wrapper classes.
        Class<?> boxed = MethodType.methodType(clazz).wrap().returnType();
        if (!boxed.isInstance(result)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                + result.getClass().getSimpleName() + ", not " + clazz);
        }
        return (V) result;
    }

    public String getInput() { return input; }
    public StringRange getRange() { return range; }
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
    public boolean hasNodes() { return !nodes.isEmpty(); }
}
