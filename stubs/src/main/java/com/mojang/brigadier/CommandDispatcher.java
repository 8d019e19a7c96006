// Stand-in for brigadier, written from this mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/** Parses a command line over the registered node tree and runs the command it reaches. */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parseChildren(root, reader, new LinkedHashMap<>(), source);
        if (parse.error != null) {
            throw parse.error;
        }
        Command<S> command = parse.node.getCommand();
        if (command == null) {
            throw UNKNOWN_COMMAND.createWithContext(parse.reader);
        }
        // The stub runs the reached node's command once with the parsed arguments; unlike
        // brigadier, it follows no redirects or forks and calls no result consumer.
        return command.run(new CommandContext<>(source, parse.arguments));
    }

    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, StringReader reader,
            CommandSyntaxException error) {
        boolean complete() {
            return error == null && node.getCommand() != null;
        }
    }

    // Tries each usable child at the reader's position; a complete parse wins, then an error-free one, then the
    // first that parsed and failed further on; when no child parses, the error at this position.
    private Parse<S> parseChildren(CommandNode<S> node, StringReader original, Map<String, Object> arguments, S source) {
        Parse<S> best = null;
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                if (firstError == null) {
                    firstError = e;
                }
                continue;
            }
            Parse<S> parse;
            if (reader.canRead(2)) {
                reader.skip();
                parse = parseChildren(child, reader, childArguments, source);
            } else if (reader.canRead()) {
                parse = new Parse<>(child, childArguments, reader, UNKNOWN_ARGUMENT.createWithContext(reader));
            } else {
                parse = new Parse<>(child, childArguments, reader, null);
            }
            // The first parse that ends on a node with a command and no error is returned at once;
            // brigadier instead collects every candidate and sorts them, preferring those that
            // read all input, then those without errors.
            if (parse.complete()) {
                return parse;
            }
            if (best == null || best.error != null && parse.error == null) {
                best = parse;
            }
        }
        if (best != null) {
            return best;
        }
        if (node == root) {
            firstError = UNKNOWN_COMMAND.createWithContext(original);
        } else if (firstError == null) {
            firstError = UNKNOWN_ARGUMENT.createWithContext(original);
        }
        return new Parse<>(node, arguments, original, firstError);
    }
}
