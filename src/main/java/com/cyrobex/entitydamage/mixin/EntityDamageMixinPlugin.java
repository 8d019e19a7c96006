/*
 * Decides, as mixins load, whether the two optional integration mixins are applied. It does this
 * by checking whether each one's target class exists as a .class resource on this plugin's class
 * loader. Any other mixin is applied without a check. The first decision for each integration is
 * logged once, guarded by a static flag, while the resource check itself runs on every call.
 */
package com.cyrobex.entitydamage.mixin;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class EntityDamageMixinPlugin implements IMixinConfigPlugin {
    private static final String TACZ_ENTITY_UTIL = "com.tacz.guns.util.EntityUtil";
    private static final String POINTBLANK_HITSCAN = "com.vicmatskiv.pointblank.util.HitScan";
    private static final Logger LOGGER = LogManager.getLogger("EntityDamage/Mixin");
    /**
     * Set after the first log line for the TACZ mixin so later shouldApplyMixin calls stay silent.
     */
    private static boolean loggedTaczMixinState;
    private static boolean loggedPointBlankMixinState;

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Null leaves the refmap to whatever the mixin config declares.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Matched by suffix, so the package prefix of the mixin class does not matter; for example
        // any name ending in tacz.EntityUtilMixin takes this branch.
        if (mixinClassName.endsWith("tacz.EntityUtilMixin")) {
            boolean present = isClassResourcePresent(TACZ_ENTITY_UTIL);
            if (!loggedTaczMixinState) {
                LOGGER.info("TACZ EntityUtil mixin {}.", present ? "enabled" : "disabled");
                loggedTaczMixinState = true;
            }
            // Returning false skips the mixin, so it is never applied when the target class is
            // absent.
            return present;
        }
        if (mixinClassName.endsWith("pointblank.HitScanMixin")) {
            boolean present = isClassResourcePresent(POINTBLANK_HITSCAN);
            if (!loggedPointBlankMixinState) {
                LOGGER.info("Point Blank HitScan mixin {}.", present ? "enabled" : "disabled");
                loggedPointBlankMixinState = true;
            }
            return present;
        }
        // A mixin matching neither suffix is always applied.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    private static boolean isClassResourcePresent(String className) {
        // For example, com.tacz.guns.util.EntityUtil becomes com/tacz/guns/util/EntityUtil.class;
        // asking for the resource checks presence without loading or initializing the class.
        String resourcePath = className.replace('.', '/') + ".class";
        return EntityDamageMixinPlugin.class.getClassLoader().getResource(resourcePath) != null;
    }
}
