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

/** A single player, by name (the mod's commands use no selectors). */
public class EntityArgument implements ArgumentType<String> {
    /** NO_PLAYERS_FOUND */
    public static final SimpleCommandExceptionType f_91440_ =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType INVALID_NAME =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));

    private EntityArgument() {
    }

    /** player() */
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    /** getPlayer(context, name) */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        ServerPlayer found = context.getSource().m_81377_().m_6846_().m_11255_(context.getArgument(name, String.class));
        if (found == null) {
            throw f_91440_.create();
        }
        return found;
    }

    /** A player name: the unquoted word at the cursor (a quoted string is not one). */
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            reader.setCursor(start);
            throw INVALID_NAME.createWithContext(reader);
        }
        return name;
    }
}
