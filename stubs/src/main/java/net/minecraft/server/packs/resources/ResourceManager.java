package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

/**
 * Stand-in for the game's ResourceManager: the files of a stack of packs, later packs first.
 */
public interface ResourceManager extends ResourceProvider
{
    /**
     * Every file under the folder, in every namespace, that passes the filter; a later pack's file
     * wins.
     */
    Map<ResourceLocation, IoSupplier<InputStream>> listResources(String path, Predicate<ResourceLocation> filter);

    Stream<PackResources> listPacks();
}
