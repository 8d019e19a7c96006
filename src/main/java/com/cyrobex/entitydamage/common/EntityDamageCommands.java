/*
 * Registers an operator command tree named "entity_damage" when Forge fires its
 * command-registration event. The "models_clean" subcommand discards every ragdoll, detached body
 * part and blood decal entity in all server levels and reports how many were removed. The two
 * "reset" forms clear one player's damage state in VoxelDamageManager and then sync that player.
 * One form picks the player with an entity selector and the other by plain name.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.common.entity.BloodDecalEntity;
import com.cyrobex.entitydamage.common.entity.DetachedBodyPartEntity;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;
import com.google.common.collect.Lists;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "entity_damage")
public final class EntityDamageCommands {
  private EntityDamageCommands() {}

  @SubscribeEvent
  public static void onRegisterCommands(RegisterCommandsEvent event) {
    register(event.getDispatcher());
  }

  private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    dispatcher.register(createRoot("entity_damage"));
  }

  /**
   * Both player branches end in the same "reset" literal and call resetDamage. The name branch
   * resolves its player through findPlayerByName, so a missing player fails before any reset
   * happens.
   */
  private static LiteralArgumentBuilder<CommandSourceStack> createRoot(String literal) {
    return Commands.m_82127_(literal)
        .requires(source -> source.m_6761_(2))
        .then(Commands.m_82127_("models_clean").executes(context -> cleanModels(context.getSource())))
        .then(
            Commands.m_82129_("player", EntityArgument.m_91466_())
                .then(
                    Commands.m_82127_("reset")
                        .executes(
                            context ->
                                resetDamage(
                                    context.getSource(),
                                    EntityArgument.m_91474_(context, "player")))))
        .then(
            Commands.m_82129_("player_name", StringArgumentType.string())
                .then(
                    Commands.m_82127_("reset")
                        .executes(
                            context ->
                                resetDamage(
                                    context.getSource(),
                                    findPlayerByName(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "player_name"))))));
  }

  /**
   * The reset runs before sync, so the sync carries the cleared state rather than the old one.
   * Returning 1 gives the command one success.
   */
  private static int resetDamage(CommandSourceStack source, ServerPlayer target) {
    VoxelDamageManager.resetServerState(target.m_20148_());
    VoxelDamageManager.sync(target);
    source.m_288197_(
        () -> Component.m_237113_("Reset entity damage for " + target.m_36316_().getName() + "."),
        true);
    return 1;
  }

  /**
   * The command result is the number of entities removed, so it is 0 when no damage models exist.
   */
  private static int cleanModels(CommandSourceStack source) {
    int removed = 0;
    for (ServerLevel level : source.m_81377_().m_129785_()) {
      // A copy: discarding takes the entity out of the level's live collection
      for (Entity entity : Lists.newArrayList(level.m_8583_())) {
        // Only the three damage-model entity types pass this filter; every other entity is skipped
        // untouched.
        if (!(entity instanceof PlayerRagdollEntity)
            && !(entity instanceof DetachedBodyPartEntity)
            && !(entity instanceof BloodDecalEntity)) {
          continue;
        }

        entity.m_146870_();
        removed++;
      }
    }

    // The lambda below needs an effectively final variable, and removed is changed in the loop.
    int removedCount = removed;
    source.m_288197_(
        () -> Component.m_237113_("Removed " + removedCount + " entity damage models."),
        true);
    return removed;
  }

  private static ServerPlayer findPlayerByName(CommandSourceStack source, String name)
      throws CommandSyntaxException {
    // A null here means no player with that name was found.
    ServerPlayer target = source.m_81377_().m_6846_().m_11255_(name);
    if (target == null) {
      // A missing name raises the entity argument's predefined syntax error, which aborts the
      // command.
      throw EntityArgument.f_91440_.create();
    }
    return target;
  }
}
