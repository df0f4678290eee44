/*
 * Reloads the way the game's manager does, but lookups return the stream opener (IoSupplier)
 * itself rather than the game's Resource wrapper around it.
 */
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.Unit;

/**
 * Stand-in for the game's ReloadableResourceManager: each reload closes the packs of the last one
 * and runs every registered listener over the new packs.
 */
public class ReloadableResourceManager implements ResourceManager, AutoCloseable
{
    private MultiPackResourceManager resources;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final PackType type;

    public ReloadableResourceManager(PackType type)
    {
        this.type = type;
        this.resources = new MultiPackResourceManager(type, List.of());
    }

    public void registerReloadListener(PreparableReloadListener listener)
    {
        this.listeners.add(listener);
    }

    public ReloadInstance createReload(Executor backgroundExecutor, Executor gameExecutor, CompletableFuture<Unit> waitingFor, List<PackResources> resourcePacks)
    {
        this.resources.close();
        this.resources = new MultiPackResourceManager(this.type, resourcePacks);
        return SimpleReloadInstance.of(this.resources, this.listeners, backgroundExecutor, gameExecutor, waitingFor);
    }

    @Override
    public Optional<IoSupplier<InputStream>> getResource(ResourceLocation location)
    {
        return this.resources.getResource(location);
    }

    @Override
    public Map<ResourceLocation, IoSupplier<InputStream>> listResources(String path, Predicate<ResourceLocation> filter)
    {
        return this.resources.listResources(path, filter);
    }

    @Override
    public Stream<PackResources> listPacks()
    {
        return this.resources.listPacks();
    }

    @Override
    public void close()
    {
        this.resources.close();
    }
}
