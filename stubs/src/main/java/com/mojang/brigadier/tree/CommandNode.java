// Stand-in for Mojang brigadier's command tree nodes (literal when type is null); not brigadier's code.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final SuggestionProvider<S> suggestions;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.suggestions = suggestions;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** A child with the same name replaces the old one; literals stay ahead of arguments. */
    public void addChild(CommandNode<S> child) {
        children.removeIf(c -> c.name.equals(child.name));
        children.add(child);
        children.sort(Comparator.comparing(c -> c.type != null));
    }

    /** The child that accepts this word, its parsed value put into args; null if none. */
    public CommandNode<S> match(String word, Map<String, Object> args) {
        for (CommandNode<S> child : children) {
            if (child.type == null) {
                if (child.name.equals(word)) return child;
                continue;
            }
            try {
                args.put(child.name, child.type.parse(word));
                return child;
            } catch (CommandSyntaxException ignored) {
                // try the next child
            }
        }
        return null;
    }

    public void suggestChildren(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
        for (CommandNode<S> child : children) {
            if (child.type == null) {
                if (child.name.startsWith(builder.getRemaining())) builder.suggest(child.name);
            } else if (child.suggestions != null) {
                child.suggestions.getSuggestions(context, builder).join();
            }
        }
    }
}
