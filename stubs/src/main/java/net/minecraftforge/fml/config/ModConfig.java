// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    /**
     * Only CLIENT exists here; Forge also has COMMON and SERVER.
     */
    public enum Type {
        CLIENT;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    /** e.g. entity_damage-client.toml */
    public String getFileName() {
        return modId + "-" + type.extension() + ".toml";
    }
}
