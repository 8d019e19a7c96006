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

/**
 * A single player: a player name, @p (the player nearest the source) or @s (the source's own entity: the console
 * runs as none, so it finds no player).
 */
public class EntityArgument implements ArgumentType<String> {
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
        String target = context.getArgument(name, String.class);
        ServerPlayer found = null;
        if (target.equals("@p")) {
            double best = Double.MAX_VALUE;
            for (ServerPlayer player : context.getSource().m_81377_().m_6846_().m_11314_()) {
                double distance = player.m_20182_().m_82557_(context.getSource().position());
                if (distance < best) {
                    best = distance;
                    found = player;
                }
            }
        } else if (!target.equals("@s")) {
            found = context.getSource().m_81377_().m_6846_().m_11255_(target);
        }
        if (found == null) {
            throw f_91440_.create();
        }
        return found;
    }

    /** A selector (@p, @s) or a player name: the unquoted word at the cursor (a quoted string is not one). */
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (reader.canRead() && (reader.peek() == 'p' || reader.peek() == 's')) {
                return "@" + reader.read();
            }
            reader.setCursor(start);
            throw UNKNOWN_SELECTOR.createWithContext(reader);
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            reader.setCursor(start);
            throw INVALID_NAME.createWithContext(reader);
        }
        return name;
    }
}
