// Stand-in for Mojang brigadier's ParseResults; not brigadier's code.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/** One parse: the node reached (or the error), and where the last word is completed from. */
public final class ParseResults<S> {
    final String input;
    final CommandContext<S> context;
    final CommandNode<S> reached;
    final CommandSyntaxException error;
    final CommandNode<S> lastParent;
    final CommandContext<S> lastContext;

    ParseResults(String input, CommandContext<S> context, CommandNode<S> reached, CommandSyntaxException error,
                 CommandNode<S> lastParent, CommandContext<S> lastContext) {
        this.input = input;
        this.context = context;
        this.reached = reached;
        this.error = error;
        this.lastParent = lastParent;
        this.lastContext = lastContext;
    }

    public CommandContext<S> getContext() {
        return context;
    }
}
