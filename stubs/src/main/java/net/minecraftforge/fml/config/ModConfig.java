package net.minecraftforge.fml.config;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Stand-in for Forge's ModConfig: one registered config of a mod, kept in
 * {@code config/<modid>-<type>.toml}.
 */
public class ModConfig
{
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId)
    {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public ForgeConfigSpec getSpec()
    {
        return this.spec;
    }

    public String getModId()
    {
        return this.modId;
    }

    public String getFileName()
    {
        return this.modId + "-" + this.type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public enum Type
    {
        /**
         * Only COMMON exists here, whereas Forge's Type also has CLIENT and SERVER.
         */
        COMMON
    }
}
