// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import standin.ClientConnection;

/** The client: one per process, started by the launcher; ticks and renders only when told to. */
public class Minecraft {
    /** Full-bright packed light (block 15, sky 15): there is no light engine. */
    public static final int FULL_BRIGHT = 0xF000F0;

    private static Minecraft instance;

    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** gameRenderer */
    public final GameRenderer f_91063_;
    /** gameMode */
    public MultiPlayerGameMode f_91072_;
    /** hitResult */
    public HitResult f_91077_;
    /** crosshairPickEntity */
    public Entity f_91076_;
    /** The connection to the integrated server (set by the world when the local player joins). */
    public ClientPacketListener connection;

    private final ResourceManager resourceManager;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ParticleEngine particleEngine;

    private Minecraft() {
        this.resourceManager = new ClasspathResourceManager(Minecraft.class.getClassLoader());
        this.entityRenderDispatcher = new EntityRenderDispatcher();
        this.particleEngine = new ParticleEngine(resourceManager);
        this.f_91063_ = new GameRenderer(this);
    }

    /** Creates the client (the game does it once). */
    public static Minecraft start() {
        instance = new Minecraft();
        return instance;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getCameraEntity: the local player. */
    public Entity m_91288_() {
        // Always the player here, unlike vanilla, which returns the camera entity field that
        // spectating another entity changes.
        return f_91074_;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** getFrameTime: frames are drawn at partial tick 1. */
    public float m_91296_() {
        return 1.0F;
    }

    /** getConnection */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** shouldEntityAppearGlowing: no glowing effect nor spectator outline key in this stand-in. */
    public boolean m_91314_(Entity entity) {
        return false;
    }

    public ParticleEngine particleEngine() {
        return particleEngine;
    }

    /** One client tick. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91073_ != null) {
            f_91073_.advanceTime();
        }
        ClientConnection.handleReceived();
        if (f_91073_ != null) {
            f_91073_.tickEntities();
        }
        particleEngine.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Leaving the server: fires LoggingOut and drops what the client drew. */
    public void logout() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        particleEngine.clear();
        f_91077_ = null;
        f_91076_ = null;
    }

    /**
     * One frame at partial tick 1: camera, crosshair pick, every entity through its renderer, then the particles.
     * The view is third person, from behind the local player, so that player is drawn too.
     */
    public RenderReport renderFrame() {
        float partialTick = 1.0F;
        Entity viewer = m_91288_();
        if (viewer == null) {
            return new RenderReport(Map.of(), List.of(), Map.of(), null);
        }
        Camera camera = f_91063_.m_109153_();
        camera.setup(viewer, partialTick);
        f_91063_.m_109087_(partialTick);

        // The entity buffer source: every render type shares one builder.
        MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109900_(Map.of(), new BufferBuilder(256));
        MultiBufferSource.BufferSource.DRAWN.clear();
        PoseStack poseStack = new PoseStack();
        Vec3 cam = camera.m_90583_();
        List<EntityDraw> draws = new ArrayList<>();
        for (Entity entity : f_91073_.allEntities()) {
            if (entity.m_213877_()) {
                continue;
            }
            EntityRenderer<? super Entity> renderer = entityRenderDispatcher.m_114382_(entity);
            if (renderer == null) {
                draws.add(new EntityDraw(entity.m_19879_(), entity.getClass().getSimpleName(), null, 0, false));
                continue;
            }
            double x = entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTick - cam.f_82479_;
            double y = entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTick - cam.f_82480_;
            double z = entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTick - cam.f_82481_;
            int before = BufferBuilder.written();
            entityRenderDispatcher.render(entity, x, y, z, yawOf(entity), partialTick, poseStack, buffers, FULL_BRIGHT);
            boolean skipped = (Object) renderer instanceof PlayerRenderer playerRenderer && playerRenderer.lastVanillaSkipped();
            draws.add(new EntityDraw(entity.m_19879_(), entity.getClass().getSimpleName(), renderer.getClass().getSimpleName(),
                    BufferBuilder.written() - before, skipped));
        }
        particleEngine.render(buffers, camera, partialTick);
        buffers.m_109911_();
        return new RenderReport(new LinkedHashMap<>(MultiBufferSource.BufferSource.DRAWN), draws, particleEngine.lastDrawnByType(), f_91077_);
    }

    // yaw in degrees from the entity's view vector (yaw 0 looks along +z)
    private static float yawOf(Entity entity) {
        Vec3 view = entity.m_20252_(1.0F);
        return (float) Math.toDegrees(Math.atan2(-view.f_82479_, view.f_82481_));
    }

    /** One entity of a frame: its renderer (null: none registered), the vertices it drew, whether RenderPlayerEvent.Pre cancelled the vanilla draw. */
    public record EntityDraw(int entityId, String entityClass, String renderer, int vertices, boolean vanillaCancelled) {
    }

    /** What a frame drew. */
    public record RenderReport(Map<RenderType, Integer> verticesByRenderType, List<EntityDraw> entities,
                               Map<String, Integer> particlesByType, HitResult hitResult) {
        /** Vertices drawn with the given texture, over all render types. */
        public int verticesWithTexture(ResourceLocation texture) {
            int sum = 0;
            for (Map.Entry<RenderType, Integer> entry : verticesByRenderType.entrySet()) {
                if (texture.equals(entry.getKey().texture())) {
                    sum += entry.getValue();
                }
            }
            return sum;
        }

        /** Entities passed to each renderer class. */
        public Map<String, Integer> entitiesByRenderer() {
            Map<String, Integer> out = new LinkedHashMap<>();
            for (EntityDraw draw : entities) {
                if (draw.renderer() != null) {
                    out.merge(draw.renderer(), 1, Integer::sum);
                }
            }
            return out;
        }

        /** Vertices drawn inside each renderer class's render call. */
        public Map<String, Integer> verticesByRenderer() {
            Map<String, Integer> out = new LinkedHashMap<>();
            for (EntityDraw draw : entities) {
                if (draw.renderer() != null) {
                    out.merge(draw.renderer(), draw.vertices(), Integer::sum);
                }
            }
            return out;
        }
    }
}
