package net.minecraft.client.gui.font;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.font.GlyphProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.font.providers.BitmapProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Stand-in for the game's FontManager: prepares a glyph provider for each provider that the packs'
 * assets/minecraft/font/default.json files define (a file that does not parse fails the
 * preparation), and on apply closes the providers it used before.
 */
public class FontManager implements PreparableReloadListener, AutoCloseable
{
    private static final ResourceLocation DEFAULT_FONT = new ResourceLocation("font/default.json");
    private List<GlyphProvider> providers = List.of();

    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager, ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor)
    {
        return CompletableFuture.supplyAsync(() -> this.prepare(resourceManager), backgroundExecutor)
                .thenCompose(barrier::m_6769_)
                .thenAcceptAsync(this::apply, gameExecutor);
    }

    private Preparation prepare(ResourceManager resourceManager)
    {
        List<JsonElement> definitions = new ArrayList<>();
        // Only font/default.json is read from each pack, where the game reads every JSON file
        // under font/ in each namespace.
        for (PackResources pack : resourceManager.listPacks().toList())
        {
            IoSupplier<InputStream> supplier = pack.getResource(PackType.CLIENT_RESOURCES, DEFAULT_FONT);
            if (supplier != null)
            {
                try (InputStream in = supplier.get())
                {
                    JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                            .getAsJsonArray("providers").forEach(definitions::add);
                }
                catch (IOException e)
                {
                    // This fails the whole preparation. The game's FontManager logs a font file it
                    // cannot read or parse and goes on without it.
                    throw new UncheckedIOException("Unable to load font " + DEFAULT_FONT + " in pack " + pack.packId(), e);
                }
            }
        }
        List<GlyphProvider> allProviders = new ArrayList<>();
        definitions.forEach(definition -> allProviders.add(new BitmapProvider(definition.getAsJsonObject())));
        return new Preparation(allProviders);
    }

    private void apply(Preparation preparation)
    {
        List<GlyphProvider> previous = this.providers;
        this.providers = preparation.allProviders();
        previous.forEach(GlyphProvider::close);
    }

    @Override
    public void close()
    {
        this.apply(new Preparation(List.of()));
    }

    record Preparation(List<GlyphProvider> allProviders)
    {
    }
}
