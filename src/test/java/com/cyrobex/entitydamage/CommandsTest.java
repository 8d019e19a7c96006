/*
 * Tests the entity_damage command. It covers reset by selector and by quoted name, removal of
 * ragdoll, limb and decal entities on both server and client, and refusal for unknown names and
 * for sources below permission level 2. shootCmdAlex() leaves CmdAlex damaged on both sides so
 * there is something to reset, and count() tallies a level's entities that match a filter.
 */
package com.cyrobex.entitydamage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrobex.entitydamage.common.ModEntities;
import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.entity.BloodDecalEntity;
import com.cyrobex.entitydamage.common.entity.DetachedBodyPartEntity;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CommandsTest extends GameTest {
    /**
     * The entity kinds that models_clean is expected to remove.
     */
    private static final Predicate<Entity> MODEL = e -> e instanceof PlayerRagdollEntity
            || e instanceof DetachedBodyPartEntity || e instanceof BloodDecalEntity;

    /**
     * Both players join, CmdSteve shoots, and 5 ticks pass; the asserts confirm the damage reached
     * the client before CmdAlex's UUID is returned.
     */
    private UUID shootCmdAlex() {
        run("join CmdAlex 0.5 0 0.5");
        run("join CmdSteve 0.5 0 4.5");
        run("shoot CmdSteve CmdAlex arrow");
        game.tick(5);
        UUID id = player("CmdAlex").m_20148_();
        assertTrue(VoxelDamageManager.serverState(id).hasDamage());
        assertTrue(VoxelDamageManager.clientState(id).hasDamage());
        return id;
    }

    private static long count(Level level, Predicate<Entity> filter) {
        List<Entity> all = new ArrayList<>();
        // The entities are copied into a list so they can be filtered as a stream.
        level.allEntities().forEach(all::add);
        return all.stream().filter(filter).count();
    }

    @Test
    void resetsByEitherFormAndCleansModels() {
        UUID alex = shootCmdAlex();
        assertEquals("Reset entity damage for CmdAlex.", run("/entity_damage CmdAlex reset"));
        assertFalse(VoxelDamageManager.serverState(alex).hasDamage());
        // The server state clears at once, but the client's clears only after a tick delivers the
        // change.
        game.tick(1);
        assertFalse(VoxelDamageManager.clientState(alex).hasDamage());

        run("shoot CmdSteve CmdAlex arrow");
        game.tick(5);
        assertTrue(VoxelDamageManager.clientState(alex).hasDamage());
        // The quoted-name form must find the same player and give the same reply.
        assertEquals("Reset entity damage for CmdAlex.", run("/entity_damage \"CmdAlex\" reset"));
        assertFalse(VoxelDamageManager.serverState(alex).hasDamage());
        game.tick(1);
        assertFalse(VoxelDamageManager.clientState(alex).hasDamage());

        // A ragdoll and a limb, as death would leave them. Their server tick starts PhysX, so only the client
        // ticks (taking their spawn packets) before the command removes them.
        PlayerRagdollEntity ragdoll = ModEntities.PLAYER_RAGDOLL.get().m_20615_(game.level());
        ragdoll.bind(player("CmdAlex"));
        game.level().m_7967_(ragdoll);
        DetachedBodyPartEntity limb = ModEntities.DETACHED_BODY_PART.get().m_20615_(game.level());
        limb.bindFrom(ragdoll, VoxelBodyPart.LEFT_ARM, Vec3.f_82478_, 0);
        game.level().m_7967_(limb);
        // Only the client ticks here: it receives the spawns while the server never ticks the
        // ragdoll or the limb.
        game.client.tick();
        long decals = count(game.level(), e -> e instanceof BloodDecalEntity);
        assertTrue(decals > 0, "the arrows' blood left decals");
        // The client must see every decal plus the ragdoll and the limb.
        assertEquals(decals + 2, count(game.client.f_91073_, MODEL));

        // The reply counts every removed entity: the decals plus 2.
        assertEquals("Removed " + (decals + 2) + " entity damage models.", run("/entity_damage models_clean"));
        assertEquals(0, count(game.level(), MODEL));
        game.tick(1);
        assertEquals(0, count(game.client.f_91073_, MODEL));
        // Only 2 entities remain in the server level, matching the 2 players that joined.
        assertEquals(2, count(game.level(), e -> true));
    }

    @Test
    void unknownNamesAndLowPermissionAreRefused() throws CommandSyntaxException {
        run("join CmdBea");
        // the selector form (EntityArgument) and the quoted-string form (the mod's own lookup)
        assertEquals("command error: No player was found", run("/entity_damage Nobody reset"));
        assertEquals("command error: No player was found", run("/entity_damage \"No body\" reset"));

        List<String> feedback = new ArrayList<>();
        var dispatcher = game.server.getCommandDispatcher();
        // A level-1 source cannot see the command at all, so parsing fails as unknown and sends no
        // feedback. At level 2 the same text runs, returns 1 and reports the reset.
        CommandSyntaxException refused = assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("entity_damage CmdBea reset", new CommandSourceStack(game.server, 1, feedback::add)));
        assertTrue(refused.getMessage().startsWith("Unknown or incomplete command"), refused.getMessage());
        assertTrue(feedback.isEmpty());
        assertEquals(1, dispatcher.execute("entity_damage CmdBea reset",
                new CommandSourceStack(game.server, 2, feedback::add)));
        assertEquals(List.of("Reset entity damage for CmdBea."), feedback);
    }
}
