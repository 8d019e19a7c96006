/*
 * Optionally calls a gun-rendering method from another mod through reflection. The class and
 * method are looked up once during static initialisation. If either is absent, the method handle
 * stays null and renderThirdPersonExtras does nothing.
 */
package com.cyrobex.entitydamage.client;

import com.cyrobex.entitydamage.common.TaczCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

public final class TaczClientCompat {
    private static final Method RENDER_GUNS_METHOD;

    static {
        Method renderGunsMethod = null;
        try {
            Class<?> renderClass = Class.forName("com.tacz.guns.client.renderer.other.HumanoidOffhandRender");
            renderGunsMethod = renderClass.getDeclaredMethod("renderGun", LivingEntity.class, PoseStack.class, MultiBufferSource.class, int.class);
            // setAccessible lets the method be invoked even when it is not public.
            renderGunsMethod.setAccessible(true);
        } catch (ReflectiveOperationException ignored) {
        }
        RENDER_GUNS_METHOD = renderGunsMethod;
    }

    private TaczClientCompat() {
    }

    public static boolean shouldSkipLeftHandItem(LivingEntity entity) {
        return TaczCompat.isMainHandGun(entity);
    }

    public static void renderThirdPersonExtras(LivingEntity entity, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (RENDER_GUNS_METHOD == null) {
            return;
        }
        try {
            // The null receiver calls the looked-up method as a static method. Failures it raises
            // are wrapped and swallowed.
            RENDER_GUNS_METHOD.invoke(null, entity, poseStack, bufferSource, packedLight);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
