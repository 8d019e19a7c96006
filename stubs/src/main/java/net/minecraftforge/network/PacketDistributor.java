// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Which server players a message goes to. */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(PacketDistributor::tracking);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF =
            new PacketDistributor<>(PacketDistributor::trackingAndSelf);

    private final Function<T, List<ServerPlayer>> resolver;

    private PacketDistributor(Function<T, List<ServerPlayer>> resolver) {
        this.resolver = resolver;
    }

    /**
     * The supplier is read and the players are resolved right here, whereas Forge defers both
     * until the message is sent.
     */
    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(resolver.apply(input.get()));
    }

    private static List<ServerPlayer> tracking(Entity entity) {
        List<ServerPlayer> players = new ArrayList<>();
        if (entity.m_9236_() instanceof ServerLevel level) {
            for (ServerPlayer player : level.playersTracking(entity)) {
                if (player != entity) {
                    players.add(player);
                }
            }
        }
        return players;
    }

    private static List<ServerPlayer> trackingAndSelf(Entity entity) {
        List<ServerPlayer> players = new ArrayList<>();
        if (entity instanceof ServerPlayer self) {
            players.add(self);
        }
        players.addAll(tracking(entity));
        return players;
    }

    public static final class PacketTarget {
        private final List<ServerPlayer> players;

        private PacketTarget(List<ServerPlayer> players) {
            this.players = players;
        }

        /** Internal: the players this target names. */
        public List<ServerPlayer> players() {
            return players;
        }
    }
}
