// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** The skin of a player without a downloaded one: Steve (wide arms) or Alex (slim arms), chosen by the UUID. */
public final class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

    private DefaultPlayerSkin() {
    }

    private static boolean slim(UUID playerId) {
        return (playerId.hashCode() & 1) == 1;
    }

    /** getDefaultSkin */
    public static ResourceLocation m_118627_(UUID playerId) {
        return slim(playerId) ? ALEX : STEVE;
    }

    /** getSkinModelName: "slim" or "default" */
    public static String m_118629_(UUID playerId) {
        return slim(playerId) ? "slim" : "default";
    }
}
