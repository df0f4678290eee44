package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/**
 * Stand-in for Forge's FMLEnvironment: the dist is the side that the loader stand-in started Mixin
 * with.
 */
public final class FMLEnvironment
{
    /**
     * Any SIDE other than "SERVER", including null, gives CLIENT here, unlike Forge, which takes
     * dist from FMLLoader.
     */
    public static final Dist dist = "SERVER".equals(loader.Agent.SIDE) ? Dist.DEDICATED_SERVER : Dist.CLIENT;

    private FMLEnvironment()
    {
    }
}
