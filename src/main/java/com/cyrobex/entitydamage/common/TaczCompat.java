/*
 * Lets the rest of the code use an optional gun library that it does not link against at compile
 * time. The static initializer looks up that library's constructors and methods by name, along
 * with a hitbox subclass, in five independent groups, and stores them in final fields. A group
 * whose lookup fails leaves its fields null. Each public method checks the handles it needs and
 * falls back to a fixed default when they are missing or the call throws: false, 0, f_82478_, or a
 * plain PlayerLimbHitboxEntity.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.common.entity.PlayerLimbHitboxEntity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TaczCompat {
    /**
     * These classes are loaded only through Class.forName, so this class still loads and runs when
     * they are not on the classpath.
     */
    private static final String HITBOX_ENTITY_CLASS = "com.cyrobex.entitydamage.common.entity.TaczPlayerLimbHitboxEntity";
    private static final String BULLET_CLASS = "com.tacz.guns.entity.EntityKineticBullet";
    private static final String RESULT_CLASS = "com.tacz.guns.entity.EntityKineticBullet$EntityResult";
    private static final String HIT_RESULT_CLASS = "com.tacz.guns.util.TacHitResult";
    private static final String HITBOX_HELPER_CLASS = "com.tacz.guns.util.HitboxHelper";
    private static final String IGUN_CLASS = "com.tacz.guns.api.item.IGun";
    private static final String GUN_OPERATOR_CLASS = "com.tacz.guns.api.entity.IGunOperator";

    /**
     * A null value means its lookup failed; callers must check for null before each use.
     */
    private static final Constructor<?> ENTITY_RESULT_CTOR;
    private static final Constructor<?> TAC_HIT_RESULT_CTOR;
    private static final Method ON_HIT_ENTITY_METHOD;
    private static final Constructor<? extends PlayerLimbHitboxEntity> HITBOX_ENTITY_CTOR;
    private static final Method MAIN_HAND_GUN_METHOD;
    private static final Method GUN_OPERATOR_FROM_LIVING_METHOD;
    private static final Method GET_AIM_PROGRESS_METHOD;
    private static final Method GET_FIXED_BOUNDING_BOX_METHOD;

    static {
        // Locals collect the results so that each static final is assigned exactly once, after all
        // the try blocks, whatever failed.
        Constructor<?> entityResultCtor = null;
        Constructor<?> tacHitResultCtor = null;
        Method onHitEntityMethod = null;
        Constructor<? extends PlayerLimbHitboxEntity> hitboxEntityCtor = null;
        Method mainHandGunMethod = null;
        Method gunOperatorFromLivingMethod = null;
        Method getAimProgressMethod = null;
        Method getFixedBoundingBoxMethod = null;
        // These three handles are only used together. If a later step throws, the handles already
        // found stay non-null, but rerouteProjectileHit requires all three.
        try {
            Class<?> resultClass = Class.forName(RESULT_CLASS);
            Class<?> tacHitResultClass = Class.forName(HIT_RESULT_CLASS);
            Class<?> bulletClass = Class.forName(BULLET_CLASS);
            entityResultCtor = resultClass.getConstructor(Entity.class, Vec3.class, boolean.class);
            tacHitResultCtor = tacHitResultClass.getConstructor(resultClass);
            // getDeclaredMethod sees only methods declared on the bullet class itself, including
            // non-public ones, so setAccessible is needed before invoking it.
            onHitEntityMethod = bulletClass.getDeclaredMethod("onHitEntity", tacHitResultClass, Vec3.class, Vec3.class);
            onHitEntityMethod.setAccessible(true);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        // Each group is in its own try block, so a missing class disables only the features that
        // depend on it.
        try {
            Class<?> iGunClass = Class.forName(IGUN_CLASS);
            mainHandGunMethod = iGunClass.getDeclaredMethod("mainHandHoldGun", LivingEntity.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        try {
            Class<?> gunOperatorClass = Class.forName(GUN_OPERATOR_CLASS);
            gunOperatorFromLivingMethod = gunOperatorClass.getDeclaredMethod("fromLivingEntity", LivingEntity.class);
            getAimProgressMethod = gunOperatorClass.getDeclaredMethod("getSynAimingProgress");
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        try {
            Class<?> hitboxHelperClass = Class.forName(HITBOX_HELPER_CLASS);
            getFixedBoundingBoxMethod = hitboxHelperClass.getDeclaredMethod("getFixedBoundingBox", Entity.class, Entity.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        try {
            Class<?> hitboxClass = Class.forName(HITBOX_ENTITY_CLASS);
            @SuppressWarnings("unchecked")
            Constructor<? extends PlayerLimbHitboxEntity> ctor = (Constructor<? extends PlayerLimbHitboxEntity>) hitboxClass
                    .getConstructor(EntityType.class, Level.class);
            hitboxEntityCtor = ctor;
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        ENTITY_RESULT_CTOR = entityResultCtor;
        TAC_HIT_RESULT_CTOR = tacHitResultCtor;
        ON_HIT_ENTITY_METHOD = onHitEntityMethod;
        HITBOX_ENTITY_CTOR = hitboxEntityCtor;
        MAIN_HAND_GUN_METHOD = mainHandGunMethod;
        GUN_OPERATOR_FROM_LIVING_METHOD = gunOperatorFromLivingMethod;
        GET_AIM_PROGRESS_METHOD = getAimProgressMethod;
        GET_FIXED_BOUNDING_BOX_METHOD = getFixedBoundingBoxMethod;
    }

    /**
     * The class only holds static helpers and is never instantiated.
     */
    private TaczCompat() {
    }

    public static boolean isTaczBullet(Entity entity) {
        // The exact runtime class name must match, so a subclass of the bullet class gives false.
        // Comparing names also avoids loading the class.
        return entity != null && BULLET_CLASS.equals(entity.getClass().getName());
    }

    /**
     * Uses the reflective subclass when it was found. It falls back to the base class when the
     * constructor is missing or newInstance fails, including when the constructor itself throws.
     */
    public static PlayerLimbHitboxEntity createPlayerLimbHitboxEntity(EntityType<? extends PlayerLimbHitboxEntity> type, Level level) {
        if (HITBOX_ENTITY_CTOR != null) {
            try {
                return HITBOX_ENTITY_CTOR.newInstance(type, level);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return new PlayerLimbHitboxEntity(type, level);
    }

    public static boolean isMainHandGun(LivingEntity entity) {
        if (entity == null || MAIN_HAND_GUN_METHOD == null) {
            return false;
        }
        try {
            // The static method is called with a null receiver. Comparing with Boolean.TRUE turns
            // a null or non-Boolean result into false.
            return Boolean.TRUE.equals(MAIN_HAND_GUN_METHOD.invoke(null, entity));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Two calls in sequence: a static lookup of the operator for the entity, then an instance call
     * on it. A result that is not a Number gives 0.
     */
    public static float getSynAimingProgress(LivingEntity entity) {
        if (entity == null || GUN_OPERATOR_FROM_LIVING_METHOD == null || GET_AIM_PROGRESS_METHOD == null) {
            return 0.0F;
        }
        try {
            Object operator = GUN_OPERATOR_FROM_LIVING_METHOD.invoke(null, entity);
            Object aimProgress = GET_AIM_PROGRESS_METHOD.invoke(operator);
            return aimProgress instanceof Number number ? number.floatValue() : 0.0F;
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return 0.0F;
        }
    }

    /**
     * Returns f_82478_ when the helper is unavailable, when it throws, or when it returns anything
     * other than an AABB, including null. Otherwise it combines the fixed box and the entity's
     * current box through m_82399_ and m_82546_. owner is passed through unchecked.
     */
    public static Vec3 getPlayerHitboxOffset(Entity entity, Entity owner) {
        if (entity == null || GET_FIXED_BOUNDING_BOX_METHOD == null) {
            return Vec3.f_82478_;
        }
        try {
            Object result = GET_FIXED_BOUNDING_BOX_METHOD.invoke(null, entity, owner);
            if (result instanceof AABB fixedBoundingBox) {
                Vec3 currentCenter = entity.m_20191_().m_82399_();
                Vec3 fixedCenter = fixedBoundingBox.m_82399_();
                return fixedCenter.m_82546_(currentCenter);
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return Vec3.f_82478_;
    }

    /**
     * Builds the library's entity result from target, hitPos and headshot, wraps it in its hit
     * result, and runs the bullet's own onHitEntity with the two vectors below. It returns true
     * only when that call returns normally. An exception thrown inside onHitEntity arrives as an
     * InvocationTargetException and gives false.
     */
    public static boolean rerouteProjectileHit(Entity bullet, Entity target, Vec3 hitPos, boolean headshot) {
        if (!isTaczBullet(bullet) || ENTITY_RESULT_CTOR == null || TAC_HIT_RESULT_CTOR == null || ON_HIT_ENTITY_METHOD == null) {
            return false;
        }

        try {
            Vec3 start = bullet.m_20182_();
            Vec3 end = start.m_82549_(bullet.m_20184_());
            Object entityResult = ENTITY_RESULT_CTOR.newInstance(target, hitPos, headshot);
            Object tacHitResult = TAC_HIT_RESULT_CTOR.newInstance(entityResult);
            ON_HIT_ENTITY_METHOD.invoke(bullet, tacHitResult, start, end);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
