// Stand-in for the Forge loader and the Minecraft game: loads the mod as Forge would, then runs an integrated
// server and the client joined to it in one thread, ticking only when told.
package standin;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

import com.tacz.guns.entity.EntityKineticBullet;
import com.vicmatskiv.pointblank.util.HitScan;

import standin.mixin.MixinBoot;

public final class Game {
    private static Game instance;

    public final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
    public final Minecraft client;
    public final MinecraftServer server;

    private Game() throws Exception {
        EntityType.bootstrap();
        EntityKineticBullet.registerType();
        Path modRoot = ModScanner.modRoot();
        for (ModScanner.Found found : ModScanner.scan(modRoot)) {
            Class<?> type = Class.forName(found.className());
            if (found.modClass()) {
                String modId = type.getAnnotation(Mod.class).value();
                ModList.get().addModFile(modId, modRoot);
                ModLoadingContext.get().setActiveModId(modId);
                type.getConstructor().newInstance();
            }
            // Every subscriber is registered whatever sides its annotation names, unlike Forge,
            // which skips those not meant for the running side.
            if (found.subscriber()) {
                (found.modBus() ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        RegisterEvent.fireAll(modBus);
        ModLoadingContext.get().loadConfigs(Path.of("config"));

        client = Minecraft.start();
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        client.m_91290_().registerRenderers(renderers.renderers());
        RegisterParticleProvidersEvent particles = new RegisterParticleProvidersEvent();
        modBus.post(particles);
        client.particleEngine().registerSpriteSets(particles.spriteSets());

        server = new MinecraftServer();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommandDispatcher()));
    }

    /** The game of this process, loaded on first use (after Mixin is booted). */
    public static synchronized Game get() {
        if (instance == null) {
            MixinBoot.boot();
            try {
                instance = new Game();
            } catch (Exception e) {
                throw new IllegalStateException("The game could not load the mod", e);
            }
        }
        return instance;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    public ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name);
        }
        return player;
    }

    /** A player by name, or any entity by the id that status shows. */
    public Entity target(String nameOrId) {
        if (nameOrId.chars().allMatch(Character::isDigit)) {
            Entity entity = level().m_6815_(Integer.parseInt(nameOrId));
            if (entity == null) {
                throw new IllegalArgumentException("No entity with id " + nameOrId);
            }
            return entity;
        }
        return player(nameOrId);
    }

    public ServerPlayer join(String name, Vec3 pos) {
        return server.m_6846_().join(name, pos);
    }

    public void leave(String name) {
        server.m_6846_().leave(player(name));
    }

    public void teleport(String name, Vec3 pos, float yaw, float pitch) {
        player(name).moveTo(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, pitch);
    }

    /** Hurts a player by a damage type with no entity behind it; the source position is the player's own. */
    public boolean hurt(String name, float amount, String type) {
        ServerPlayer player = player(name);
        return player.m_6469_(DamageSource.ofType(type, null, null, player.m_20182_()), amount);
    }

    /** Turns the shooter to the target's centre and fires: an arrow, a TACZ bullet or a Point Blank hit-scan. */
    public String shoot(String shooterName, String targetName, String kind) {
        ServerPlayer shooter = player(shooterName);
        Entity target = target(targetName);
        Vec3 aim = target.m_20191_().m_82399_();
        lookAt(shooter, aim);
        Vec3 eyes = shooter.m_146892_();
        switch (kind) {
            case "arrow" -> {
                Arrow arrow = new Arrow(level(), shooter);
                arrow.m_20256_(aim.m_82546_(eyes).m_82541_().m_82490_(3.0D));
                level().m_7967_(arrow);
                return "arrow " + arrow.m_19879_() + " fired";
            }
            case "tacz" -> {
                EntityKineticBullet bullet = EntityKineticBullet.fire(shooter, aim, 10.0F, 5.0F);
                return "TACZ bullet " + bullet.m_19879_() + " fired";
            }
            case "pointblank" -> {
                HitResult hit = HitScan.fireFrom(shooter, 100.0D, 5.0F);
                return "Point Blank hit-scan: " + describe(hit);
            }
            default -> throw new IllegalArgumentException("Unknown weapon " + kind + " (arrow, tacz, pointblank)");
        }
    }

    static void lookAt(LivingEntity entity, Vec3 point) {
        Vec3 delta = point.m_82546_(entity.m_146892_());
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        float pitch = (float) Math.toDegrees(-Math.atan2(delta.f_82480_, Math.sqrt(delta.m_165925_())));
        entity.moveTo(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), yaw, pitch);
    }

    public void kill(String name) {
        player(name).kill();
    }

    public ServerPlayer respawn(String name) {
        return server.m_6846_().respawn(player(name));
    }

    public void explode(Vec3 pos, float power) {
        level().explode(pos.f_82479_, pos.f_82480_, pos.f_82481_, power);
    }

    /** Advances the server and the client by n ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            client.tick();
        }
    }

    public Minecraft.RenderReport render() {
        return client.renderFrame();
    }

    /** Whether the mod holds a bleed for this player (read from its own map, as the status shows it). */
    public static boolean bleeding(Entity player) {
        try {
            Field bleeds = Class.forName("com.cyrobex.entitydamage.common.ServerDamageEvents")
                    .getDeclaredField("ACTIVE_BLEEDS");
            bleeds.setAccessible(true);
            return ((Map<?, ?>) bleeds.get(null)).containsKey(player.m_20148_());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String describe(HitResult hit) {
        if (hit == null) {
            return "nothing";
        }
        Vec3 at = hit.m_82450_();
        String where = String.format("(%.2f, %.2f, %.2f)", at.f_82479_, at.f_82480_, at.f_82481_);
        if (hit instanceof net.minecraft.world.phys.EntityHitResult entityHit) {
            return "entity " + Console.name(entityHit.m_82443_()) + " at " + where;
        }
        return hit.m_6662_().name().toLowerCase() + " at " + where;
    }
}
