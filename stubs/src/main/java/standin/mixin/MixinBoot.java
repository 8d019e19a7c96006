// Stand-in for what the Forge mod launcher does with Mixin: boots it, adds the mod's configs and passes every game
// and mod class through its transformer as the class loads.
package standin.mixin;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.jar.Manifest;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Boots Mixin on the first call, adds each MixinConfigs entry found in class-path manifests, moves
 * the environment to the DEFAULT phase by reflection, then feeds classes to Mixin through a Java
 * agent transformer. Unlike the Forge launcher, which applies Mixin inside its own transforming
 * class loader, this only transforms first loads of classes under the listed prefixes.
 */
public final class MixinBoot {
    private static final String[] TRANSFORMED = {
        "net/minecraft/", "net/minecraftforge/", "com/mojang/", "com/tacz/", "com/vicmatskiv/", "com/cyrobex/"
    };
    private static boolean booted;

    private MixinBoot() {
    }

    /** Boots Mixin once; must run before any game class loads. */
    public static synchronized void boot() {
        if (booted) {
            return;
        }
        booted = true;
        MixinBootstrap.init();
        for (String config : manifestMixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not select the DEFAULT Mixin phase", e);
        }
        IMixinTransformer transformer = StandinMixinService.transformerFactory.createTransformer();
        Instrumentation instrumentation = ByteBuddyAgent.install();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                if (className == null || redefined != null || !isGameOrMod(className)) {
                    return null;
                }
                String name = className.replace('/', '.');
                byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                return transformed == bytes ? null : transformed;
            }
        });
    }

    private static boolean isGameOrMod(String className) {
        for (String prefix : TRANSFORMED) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The configs named by MixinConfigs in the mods' manifests on the class path. */
    private static java.util.List<String> manifestMixinConfigs() {
        java.util.List<String> configs = new java.util.ArrayList<>();
        try {
            Enumeration<URL> manifests = MixinBoot.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                try (var in = manifests.nextElement().openStream()) {
                    String value = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (value != null) {
                        for (String config : value.split(",")) {
                            if (!config.isBlank() && !configs.contains(config.trim())) {
                                configs.add(config.trim());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the mod manifests", e);
        }
        return configs;
    }
}
