// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it. */
public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.clientLevel = level;
    }

    /**
     * Asks the connection on every call, while Minecraft keeps the first non-null PlayerInfo in a
     * field.
     */
    protected PlayerInfo getPlayerInfo() {
        return this.clientLevel.getConnection().m_104949_(m_20148_());
    }

    public ResourceLocation m_108560_() {
        PlayerInfo info = getPlayerInfo();
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(m_20148_());
    }

    public String m_108564_() {
        PlayerInfo info = getPlayerInfo();
        return info != null ? info.m_105336_() : DefaultPlayerSkin.m_118629_(m_20148_());
    }
}
