// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();
    private String activeModId;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec, activeModId));
    }

    /** Internal: the launcher names the mod it is constructing. */
    public void setActiveModId(String modId) {
        this.activeModId = modId;
    }

    /** Internal: loads (or writes with defaults) every registered config from configDir/<modid>-<type>.toml. */
    public void loadConfigs(Path configDir) {
        for (ModConfig config : configs) {
            config.getSpec().loadOrCreate(configDir.resolve(config.getFileName()));
        }
    }
}
