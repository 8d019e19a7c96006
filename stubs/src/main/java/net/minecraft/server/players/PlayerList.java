// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.server.players;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import standin.ClientConnection;

/** The players logged in to the server. The first one to join is the client's own player. */
public class PlayerList {
    /** Where a player comes back after death: on top of the flat ground. */
    public static final Vec3 RESPAWN_POSITION = new Vec3(0.5, 0.0, 0.5);

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> m_11314_() {
        return this.players;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : this.players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : this.players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** Internal: the id an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Internal: a player logs in at pos. The first one becomes the client's player (LocalPlayer); the others appear
     * on the client as RemotePlayers when tracked. Fires StartTracking for what each side now sees, then
     * PlayerLoggedInEvent.
     */
    public ServerPlayer join(String name, Vec3 pos) {
        if (m_11255_(name) != null) {
            throw new IllegalStateException(name + " is already logged in");
        }
        ServerLevel level = this.server.overworld();
        GameProfile profile = new GameProfile(offlineId(name), name);
        ServerPlayer player = new ServerPlayer(this.server, level, profile);
        player.m_146884_(pos);
        if (ClientConnection.localPlayer() == null) {
            ClientConnection.setLocalPlayer(profile.getId());
            ClientPacketListener.connect(player.m_19879_(), profile, pos, player.getYRot(), player.m_146909_(), level.m_46467_());
        }
        this.players.add(player);
        for (ServerPlayer other : this.players) {
            sendPlayerInfo(other, profile);
            if (other != player) {
                sendPlayerInfo(player, other.m_36316_());
            }
        }
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Internal: the player logs out: PlayerLoggedOutEvent, then it leaves the level and the other clients. */
    public void leave(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        this.players.remove(player);
        UUID id = player.m_20148_();
        for (ServerPlayer other : this.players) {
            ClientConnection.send(other.m_20148_(), () -> ClientPacketListener.current().removePlayerInfo(id));
        }
        if (id.equals(ClientConnection.localPlayer())) {
            ClientPacketListener.disconnect();
            ClientConnection.setLocalPlayer(null);
        }
    }

    /**
     * Internal: a dead player comes back as a new ServerPlayer (same id and name, new entity id, full health) at
     * {@link #RESPAWN_POSITION}; PlayerEvent.Clone(new, old, wasDeath = true) fires before it enters the level.
     */
    public ServerPlayer respawn(ServerPlayer dead) {
        int index = this.players.indexOf(dead);
        ServerLevel level = this.server.overworld();
        ServerPlayer fresh = new ServerPlayer(this.server, level, dead.m_36316_());
        fresh.m_146884_(RESPAWN_POSITION);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, dead, true));
        dead.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        this.players.set(index, fresh);
        if (fresh.m_20148_().equals(ClientConnection.localPlayer())) {
            int newId = fresh.m_19879_();
            Vec3 pos = fresh.m_20182_();
            float yRot = fresh.getYRot();
            float xRot = fresh.m_146909_();
            GameProfile profile = fresh.m_36316_();
            ClientConnection.send(fresh.m_20148_(), () -> ClientPacketListener.respawnLocal(newId, profile, pos, yRot, xRot));
        }
        level.m_7967_(fresh);
        return fresh;
    }

    private static void sendPlayerInfo(ServerPlayer receiver, GameProfile profile) {
        ClientConnection.send(receiver.m_20148_(), () -> ClientPacketListener.current().addPlayerInfo(profile));
    }
}
