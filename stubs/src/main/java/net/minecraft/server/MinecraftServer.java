// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.server;

import java.util.List;
import java.util.function.Consumer;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** The integrated server: one flat overworld, its players and its commands; ticks only when told to. */
public class MinecraftServer {
    private static final long SEED = 20230612L;

    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final CommandDispatcher<CommandSourceStack> commandDispatcher = new CommandDispatcher<>();

    public MinecraftServer() {
        this.overworld = new ServerLevel(this, SEED);
        this.playerList = new PlayerList(this);
    }

    public ServerLevel overworld() {
        return this.overworld;
    }

    public Iterable<ServerLevel> m_129785_() {
        return List.of(this.overworld);
    }

    public PlayerList m_6846_() {
        return this.playerList;
    }

    public PlayerList getPlayerList() {
        return m_6846_();
    }

    /** Internal: the dispatcher handed to RegisterCommandsEvent, which runs the console's commands. */
    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() {
        return this.commandDispatcher;
    }

    /** Internal: an op (level 4) source whose feedback goes to the given consumer. */
    public CommandSourceStack createCommandSourceStack(Consumer<String> feedback) {
        return new CommandSourceStack(this, 4, feedback);
    }

    /**
     * Internal: one server tick: ServerTickEvent START, the clock moves on, the level's tick (its events and
     * entities), tracking by distance, sync of entity data and movement to the clients, ServerTickEvent END.
     */
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        this.overworld.advanceTime();
        this.overworld.tick();
        this.overworld.updateTracking();
        this.overworld.syncEntities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}
