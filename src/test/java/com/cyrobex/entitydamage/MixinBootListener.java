package com.cyrobex.entitydamage;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import standin.mixin.MixinBoot;

/** Boots Mixin before any test class loads, as the launcher does before any game class. */
public final class MixinBootListener implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        // This runs once per session, before discovery loads any test or game class.
        MixinBoot.boot();
    }
}
