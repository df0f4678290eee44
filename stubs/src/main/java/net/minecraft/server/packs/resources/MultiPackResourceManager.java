package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * Stand-in for the game's MultiPackResourceManager: the packs of one reload, closed with it.
 */
public class MultiPackResourceManager implements ResourceManager, AutoCloseable
{
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs)
    {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    /**
     * Gives only the stream opener of the last pack that has the file, where the game's manager
     * gives a Resource that also carries the pack and its metadata.
     */
    @Override
    public Optional<IoSupplier<InputStream>> getResource(ResourceLocation location)
    {
        for (int i = this.packs.size() - 1; i >= 0; i--)
        {
            IoSupplier<InputStream> supplier = this.packs.get(i).getResource(this.type, location);
            if (supplier != null)
            {
                return Optional.of(supplier);
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, IoSupplier<InputStream>> listResources(String path, Predicate<ResourceLocation> filter)
    {
        Map<ResourceLocation, IoSupplier<InputStream>> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (PackResources pack : this.packs)
        {
            for (String namespace : pack.getNamespaces(this.type))
            {
                pack.listResources(this.type, namespace, path, (location, supplier) ->
                {
                    if (filter.test(location))
                    {
                        found.put(location, supplier);
                    }
                });
            }
        }
        return found;
    }

    @Override
    public Stream<PackResources> listPacks()
    {
        return this.packs.stream();
    }

    @Override
    public void close()
    {
        this.packs.forEach(PackResources::close);
    }
}
