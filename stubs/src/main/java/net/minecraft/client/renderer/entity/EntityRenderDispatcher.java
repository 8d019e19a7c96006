// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

/** Holds one renderer per entity type (built from the registered providers) and the two player renderers. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, PlayerRenderer> playerRenderers = new HashMap<>();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final EntityRendererProvider.Context context;
    private boolean renderHitBoxes;

    public EntityRenderDispatcher() {
        this.context = new EntityRendererProvider.Context();
        playerRenderers.put("default", new PlayerRenderer(context, false));
        playerRenderers.put("slim", new PlayerRenderer(context, true));
    }

    /** Builds a renderer from each provider registered through EntityRenderersEvent.RegisterRenderers. */
    public void registerRenderers(Map<? extends EntityType<?>, ? extends EntityRendererProvider<?>> providers) {
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
    }

    /** getRenderer: players by their skin model ("default"/"slim"), others by type; null when none is registered. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) playerRenderers.get(player.m_108564_());
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** shouldRenderHitBoxes (the F3+B debug view; off unless set). */
    public boolean m_114377_() {
        return renderHitBoxes;
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    /** getItemInHandRenderer */
    public ItemInHandRenderer m_234586_() {
        return itemInHandRenderer;
    }

    /** Draws one entity (that has a renderer) at x, y, z relative to the camera. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        if (renderHitBoxes) {
            AABB box = entity.m_20191_();
            // box relative to the entity's drawn position
            AABB local = new AABB(box.f_82288_ - entity.m_20185_(), box.f_82289_ - entity.m_20186_(), box.f_82290_ - entity.m_20189_(),
                    box.f_82291_ - entity.m_20185_(), box.f_82292_ - entity.m_20186_(), box.f_82293_ - entity.m_20189_());
            LevelRenderer.m_109646_(poseStack, bufferSource.m_6299_(RenderType.m_110504_()), local, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        poseStack.m_85849_();
    }
}
