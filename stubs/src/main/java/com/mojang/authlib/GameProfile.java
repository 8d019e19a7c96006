// Stand-in for Minecraft 1.20.1 (authlib), written from this mod's calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's identity: id and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
