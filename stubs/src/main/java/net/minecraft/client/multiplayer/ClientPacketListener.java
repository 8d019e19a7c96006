// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.phys.Vec3;

/** The client's end of the connection: its level and what it knows of the players on the server. */
public class ClientPacketListener implements ClientGamePacketListener {
    private static ClientPacketListener current;

    private final ClientLevel level;
    private final Map<UUID, PlayerInfo> playerInfos = new LinkedHashMap<>();

    public ClientPacketListener(long gameTime) {
        this.level = new ClientLevel(this, gameTime);
    }

    @Override
    public ClientLevel level() {
        return this.level;
    }

    public PlayerInfo m_104949_(UUID id) {
        return this.playerInfos.get(id);
    }

    /** Internal: the server told this client about a player. */
    public void addPlayerInfo(GameProfile profile) {
        this.playerInfos.put(profile.getId(), new PlayerInfo(profile));
    }

    /** Internal: the server told this client that a player left. */
    public void removePlayerInfo(UUID id) {
        this.playerInfos.remove(id);
    }

    /** Internal: the connection of the running client. */
    public static ClientPacketListener current() {
        return current;
    }

    /** Internal: the running client's level. */
    public static ClientLevel clientLevel() {
        return current.level;
    }

    /**
     * Internal: the client connects as the server player with this entity id: a new ClientLevel with a LocalPlayer
     * copy, wired into Minecraft (level, player, game mode, connection).
     */
    public static void connect(int playerId, GameProfile profile, Vec3 pos, float yRot, float xRot, long gameTime) {
        current = new ClientPacketListener(gameTime);
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91073_ = current.level;
        minecraft.f_91074_ = createLocalPlayer(current.level, playerId, profile, pos, yRot, xRot);
        minecraft.f_91072_ = new MultiPlayerGameMode();
        minecraft.connection = current;
    }

    /** Internal: the client's player came back after death as a new entity (new id). */
    public static void respawnLocal(int playerId, GameProfile profile, Vec3 pos, float yRot, float xRot) {
        Minecraft minecraft = Minecraft.m_91087_();
        current.level.removeEntityInternal(minecraft.f_91074_);
        minecraft.f_91074_ = createLocalPlayer(current.level, playerId, profile, pos, yRot, xRot);
    }

    /** Internal: the client's player left: the client fires its logout and forgets level, player and connection. */
    public static void disconnect() {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.logout();
        minecraft.f_91073_ = null;
        minecraft.f_91074_ = null;
        minecraft.f_91072_ = null;
        minecraft.connection = null;
        current = null;
    }

    private static LocalPlayer createLocalPlayer(ClientLevel level, int playerId, GameProfile profile, Vec3 pos, float yRot, float xRot) {
        return addPlayerCopy(level, new LocalPlayer(level, profile), playerId, pos, yRot, xRot);
    }

    /** Internal: puts the client's copy of a player into the client level, where and as the server has it. */
    public static <P extends AbstractClientPlayer> P addPlayerCopy(ClientLevel level, P player, int playerId, Vec3 pos,
            float yRot, float xRot) {
        player.setId(playerId);
        player.m_146884_(pos);
        player.setYRot(yRot);
        player.setXRot(xRot);
        player.f_20883_ = yRot;
        player.f_20885_ = yRot;
        level.addEntityInternal(player);
        return player;
    }
}
