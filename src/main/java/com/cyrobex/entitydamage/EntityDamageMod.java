/*
 * Mod entry point. Its constructor registers the client config spec, attaches the entity and
 * particle deferred registers to the mod event bus, and then sets up networking.
 */
package com.cyrobex.entitydamage;

import com.cyrobex.entitydamage.client.EntityDamageClientConfig;
import com.cyrobex.entitydamage.common.ModEntities;
import com.cyrobex.entitydamage.common.ModParticles;
import com.cyrobex.entitydamage.network.EntityDamageNetwork;
import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(EntityDamageMod.MODID)
public final class EntityDamageMod {
    public static final String MODID = "entity_damage";
    /**
     * Shared logger that the other classes use for load, fallback and config warnings.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public EntityDamageMod() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, EntityDamageClientConfig.SPEC);
        // The registers go on the mod event bus so their entries exist before ClientModEvents
        // resolves them with get().
        ModEntities.ENTITY_TYPES.register(FMLJavaModLoadingContext.get().getModEventBus());
        ModParticles.PARTICLE_TYPES.register(FMLJavaModLoadingContext.get().getModEventBus());
        EntityDamageNetwork.register();
    }
}
