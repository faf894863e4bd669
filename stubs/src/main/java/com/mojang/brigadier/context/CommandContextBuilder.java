// Replacement for Mojang brigadier: collects nodes and arguments while the dispatcher parses, then builds a CommandContext.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Brigadier, this stub has no withSource or getLastChild, and it keeps no redirect modifier
 * or fork flag.
 */
public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final CommandNode<S> rootNode;
    private final CommandDispatcher<S> dispatcher;
    private final S source;
    private Command<S> command;
    private CommandContextBuilder<S> child;
    private StringRange range;

    public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) {
        this.dispatcher = dispatcher;
        this.source = source;
        this.rootNode = rootNode;
        this.range = StringRange.at(start);
    }

    public S getSource() { return source; }
    public CommandNode<S> getRootNode() { return rootNode; }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public Map<String, ParsedArgument<S, ?>> getArguments() { return arguments; }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range) {
        // In Brigadier, withNode also records the node's redirect modifier and fork flag for copy
        // and build to pass on. This stub records only the node and its range.
        nodes.add(new ParsedCommandNode<>(node, range));
        this.range = StringRange.encompassing(this.range, range);
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(dispatcher, source, rootNode, range.getStart());
        copy.command = command;
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.child = child;
        copy.range = range;
        return copy;
    }

    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) {
        this.child = child;
        return this;
    }

    public CommandContextBuilder<S> getChild() { return child; }

    public Command<S> getCommand() { return command; }
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
    public CommandDispatcher<S> getDispatcher() { return dispatcher; }
    public StringRange getRange() { return range; }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, rootNode,
            new ArrayList<>(nodes), range, child == null ? null : child.build(input));
    }

    /** Finds the node whose children should complete the text at the cursor, and where that text starts. */
    public SuggestionContext<S> findSuggestionContext(int cursor) {
        if (range.getStart() > cursor) {
            throw new IllegalStateException("Can't find node before cursor");
        }
        if (range.getEnd() < cursor) {
            // The cursor lies past everything parsed here: complete after the last node (or a redirect's child).
            if (child != null) {
                return child.findSuggestionContext(cursor);
            }
            if (nodes.isEmpty()) {
                return new SuggestionContext<>(rootNode, range.getStart());
            }
            ParsedCommandNode<S> last = nodes.get(nodes.size() - 1);
            return new SuggestionContext<>(last.getNode(), last.getRange().getEnd() + 1);
        }
        // The cursor is inside (or at the end of) a parsed node: complete that node's text from its parent.
        CommandNode<S> previous = rootNode;
        for (ParsedCommandNode<S> node : nodes) {
            if (node.getRange().getStart() <= cursor && cursor <= node.getRange().getEnd()) {
                return new SuggestionContext<>(previous, node.getRange().getStart());
            }
            previous = node.getNode();
        }
        return new SuggestionContext<>(previous, range.getStart());
    }
}
