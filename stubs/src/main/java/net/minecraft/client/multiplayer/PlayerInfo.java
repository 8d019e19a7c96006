// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/** What the client knows of a player on the server: the profile, and the skin it draws them with. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    /** No skin server here: the default skin for the player's id. */
    public ResourceLocation m_105337_() {
        return DefaultPlayerSkin.m_118627_(this.profile.getId());
    }

    public String m_105336_() {
        return DefaultPlayerSkin.m_118629_(this.profile.getId());
    }
}
