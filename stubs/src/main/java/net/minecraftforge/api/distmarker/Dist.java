package net.minecraftforge.api.distmarker;

/**
 * Stand-in for Forge's Dist: which program the game runs as.
 */
public enum Dist
{
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient()
    {
        return this == CLIENT;
    }

    public boolean isDedicatedServer()
    {
        return this == DEDICATED_SERVER;
    }
}
