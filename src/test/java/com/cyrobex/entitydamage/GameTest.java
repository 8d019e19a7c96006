package com.cyrobex.entitydamage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.AfterEach;

import standin.Console;
import standin.Game;

/** Tests drive the game that the launcher loads, one per JVM, and leave it empty after each test. */
public abstract class GameTest {
    protected final Game game = Game.get();

    protected String run(String line) {
        return Console.execute(game, line);
    }

    protected ServerPlayer player(String name) {
        return game.player(name);
    }

    @AfterEach
    void emptyTheWorld() {
        for (ServerPlayer player : List.copyOf(game.server.m_6846_().m_11314_())) {
            game.server.m_6846_().leave(player);
        }
        List<Entity> left = new ArrayList<>();
        game.level().m_8583_().forEach(left::add);
        for (Entity entity : left) {
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
        game.tick(1);
    }

    /** Whether PhysX's natives load here (Linux x86-64 only). A failed Loader.load() returns quietly the next time. */
    protected static boolean physxLoads() {
        try {
            de.fabmax.physxjni.Loader.load();
            physx.PxTopLevelFunctions.getPHYSICS_VERSION();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
