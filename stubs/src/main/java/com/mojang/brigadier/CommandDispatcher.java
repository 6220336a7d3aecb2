// Stand-in for Mojang brigadier's CommandDispatcher (words split on spaces); not brigadier's code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String input, S source) {
        // Splits on single spaces and keeps a trailing empty word, so "a " ends with an empty word
        // to complete. Brigadier instead reads the input with its own reader, which allows quoted
        // strings.
        String[] words = input.split(" ", -1);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        for (int i = 0; i < words.length; i++) {
            CommandContext<S> before = new CommandContext<>(source, new HashMap<>(args));
            CommandNode<S> next = node.match(words[i], args);
            boolean last = i == words.length - 1;
            if (next == null) {
                var error = new CommandSyntaxException(node == root
                    ? "Unknown or incomplete command" : "Incorrect argument for command");
                return new ParseResults<>(input, before, null, error, last ? node : null, before);
            }
            if (last) {
                return new ParseResults<>(input, new CommandContext<>(source, args), next, null, node, before);
            }
            node = next;
        }
        throw new AssertionError();
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        ParseResults<S> parse = parse(input, source);
        if (parse.error != null) throw parse.error;
        if (parse.reached.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return parse.reached.getCommand().run(parse.context);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        // Completion always starts after the last space, rather than where brigadier's parse
        // stopped reading.
        int start = parse.input.lastIndexOf(' ') + 1;
        SuggestionsBuilder builder = new SuggestionsBuilder(parse.input, start);
        if (parse.lastParent != null) {
            try {
                parse.lastParent.suggestChildren(parse.lastContext, builder);
            } catch (CommandSyntaxException e) {
                return CompletableFuture.completedFuture(new SuggestionsBuilder(parse.input, start).build());
            }
        }
        return builder.buildFuture();
    }
}
