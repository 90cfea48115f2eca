// Stand-in for Mojang's Brigadier CommandDispatcher: holds the command tree, parses a command line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType INCOMPLETE_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses the line from the root and runs the command of the node it ends on. A node the source
     * cannot use is skipped as if absent; when parsing stops before the end, the one error met there is
     * thrown, else "Unknown command" (nothing matched) or "Incorrect argument for command".
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), new CommandContextBuilder<>(source));
        if (parse.reader().canRead()) {
            if (parse.errors().size() == 1) {
                throw parse.errors().get(0);
            }
            throw (parse.context().getNodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT)
                    .createWithContext(parse.reader());
        }
        CommandContext<S> context = parse.context().build(input);
        if (context.getCommand() == null) {
            // In this stub a line that parses but reaches no command gives "Unknown or incomplete
            // command", while Brigadier throws its built-in "Unknown command" error here.
            throw INCOMPLETE_COMMAND.createWithContext(parse.reader());
        }
        return context.getCommand().run(context);
    }

    /** Tries each usable relevant child; prefers a parse that read the whole line, then one without errors. */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        List<Parse<S>> potentials = new ArrayList<>();
        // Redirects are never followed in this stub, while Brigadier's parser carries on from a
        // node's redirect target and its execute also handles forks and result consumers.
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(contextSoFar.getSource())) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                // A RuntimeException from a child's parse escapes here, while Brigadier catches it
                // and rethrows it as its "Could not parse command" syntax error.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new Parse<>(context, reader, List.of()));
            }
        }
        if (potentials.isEmpty()) {
            return new Parse<>(contextSoFar, original, errors);
        }
        potentials.sort(Comparator.<Parse<S>, Boolean>comparing(parse -> parse.reader().canRead())
                .thenComparing(parse -> !parse.errors().isEmpty()));
        return potentials.get(0);
    }

    private record Parse<S>(CommandContextBuilder<S> context, StringReader reader,
                            List<CommandSyntaxException> errors) {
    }
}
