// Stand-in for Mojang's Brigadier ParsedCommandNode: one node that a command's text passed through.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class ParsedCommandNode<S> {
    private final CommandNode<S> node;

    public ParsedCommandNode(CommandNode<S> node) {
        this.node = node;
    }

    public CommandNode<S> getNode() {
        return node;
    }

    @Override
    public String toString() {
        return node.getName();
    }
}
