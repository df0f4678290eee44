/*
 * Unlike the game's interface, has no metadata sections or built-in flag.
 */
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Stand-in for the game's PackResources: the files of one pack.
 */
public interface PackResources extends AutoCloseable
{
    @Nullable
    IoSupplier<InputStream> getRootResource(String... path);

    @Nullable
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);

    /**
     * Hands every file of the namespace under the given folder to the output.
     */
    void listResources(PackType type, String namespace, String path, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output);

    Set<String> getNamespaces(PackType type);

    String packId();

    @Override
    void close();
}
