// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A single player: a player name, @s (the running entity) or @p (the nearest player). */
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** NO_PLAYERS_FOUND */
    public static final SimpleCommandExceptionType f_91440_ =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType INVALID_NAME =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    private static final SimpleCommandExceptionType UNKNOWN_SELECTOR =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));

    private EntityArgument() {
    }

    /** player() */
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    /** getPlayer(context, name) */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, Selector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            int start = reader.getCursor();
            reader.skip();
            if (reader.canRead() && (reader.peek() == 'p' || reader.peek() == 's')) {
                return new Selector(reader.read(), null);
            }
            reader.setCursor(start);
            throw UNKNOWN_SELECTOR.createWithContext(reader);
        }
        int start = reader.getCursor();
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            reader.setCursor(start);
            throw INVALID_NAME.createWithContext(reader);
        }
        return new Selector('\0', name);
    }

    /** Parsed argument: a selector kind ('p' or 's') or a player name. */
    public record Selector(char kind, String name) {
        public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
            ServerPlayer found = null;
            if (name != null) {
                found = source.m_81377_().m_6846_().m_11255_(name);
            } else if (kind == 's') {
                found = source.entity() instanceof ServerPlayer player ? player : null;
            } else {
                double best = Double.MAX_VALUE;
                for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
                    double distance = player.m_20182_().m_82557_(source.position());
                    if (distance < best) {
                        best = distance;
                        found = player;
                    }
                }
            }
            if (found == null) {
                throw f_91440_.create();
            }
            return found;
        }
    }
}
