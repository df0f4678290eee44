package net.minecraft.server.packs.repository;

import java.util.function.Supplier;

import net.minecraft.server.packs.PackResources;

/**
 * Stand-in for the game's Pack: an available pack, opened anew on each use.
 */
public class Pack
{
    private final String id;
    private final Supplier<PackResources> resources;

    public Pack(String id, Supplier<PackResources> resources)
    {
        this.id = id;
        this.resources = resources;
    }

    public String getId()
    {
        return this.id;
    }

    public PackResources open()
    {
        return this.resources.get();
    }
}
