package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Stand-in for Forge's ModLoadingContext: what a mod registers while the loader constructs it.
 */
public final class ModLoadingContext
{
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    String activeModId;

    private ModLoadingContext()
    {
    }

    public static ModLoadingContext get()
    {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec)
    {
        ModLoader.CONFIGS.add(new ModConfig(type, spec, this.activeModId));
    }
}
