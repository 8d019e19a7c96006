/*
 * Holds per-player limb hitbox entities, one per body part, in a concurrent map keyed by player
 * UUID, and discards a player's set on the server at the end of each player tick, on clone and on
 * logout. Each handler funnels into removeHitboxes, which takes the entry out of the map before
 * discarding its entities, so a set is handled at most once.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.common.entity.PlayerLimbHitboxEntity;

import java.util.EnumMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "entity_damage")
public final class PlayerLimbHitboxManager {
  private static final ConcurrentHashMap<UUID, EnumMap<VoxelBodyPart, PlayerLimbHitboxEntity>> HITBOXES =
      new ConcurrentHashMap<>();

  private PlayerLimbHitboxManager() {}

  @SubscribeEvent
  public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
    // Returns on the START phase and whenever the level's m_5776_ is true, so the removal below
    // runs once per tick, at END.
    if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
      return;
    }

    if (event.player instanceof ServerPlayer player) {
      removeHitboxes(player);
    }
  }

  @SubscribeEvent
  public static void onPlayerClone(PlayerEvent.Clone event) {
    // Both the new player and the original are handled, since either may still have an entry.
    if (event.getEntity() instanceof ServerPlayer player) {
      removeHitboxes(player);
    }

    if (event.getOriginal() instanceof ServerPlayer original) {
      removeHitboxes(original);
    }
  }

  @SubscribeEvent
  public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      removeHitboxes(player);
    }
  }

  private static void removeHitboxes(ServerPlayer player) {
    // Removing the entry first means a later event for the same UUID finds nothing and returns
    // early.
    EnumMap<VoxelBodyPart, PlayerLimbHitboxEntity> byPart =
        HITBOXES.remove(player.m_20148_());
    if (byPart == null) {
      return;
    }

    for (PlayerLimbHitboxEntity hitbox : byPart.values()) {
      // Null values and entities where m_213877_ is already true are skipped, so m_146870_ is
      // called only on the rest.
      if (hitbox != null && !hitbox.m_213877_()) {
        hitbox.m_146870_();
      }
    }
  }
}
