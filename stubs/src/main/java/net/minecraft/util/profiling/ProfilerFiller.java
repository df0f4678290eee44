package net.minecraft.util.profiling;

/**
 * Stand-in for the game's profiler; the stand-in game profiles nothing.
 */
public interface ProfilerFiller
{
    ProfilerFiller INACTIVE = new ProfilerFiller()
    {
    };
}
