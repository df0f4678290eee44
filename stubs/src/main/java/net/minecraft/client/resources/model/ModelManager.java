package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Stand-in for the game's ModelManager, reduced to its atlases: prepares a ReloadState holding the
 * stitched atlases and uploads them on apply.
 */
public class ModelManager implements PreparableReloadListener, AutoCloseable
{
    private final AtlasSet atlases = new AtlasSet();

    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager, ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor)
    {
        Map<ResourceLocation, CompletableFuture<AtlasSet.StitchResult>> atlasFutures = this.atlases.scheduleLoad(resourceManager, backgroundExecutor);
        // Both profilers are ignored here; the game's reload reports its stages to them.
        return CompletableFuture.allOf(atlasFutures.values().toArray(CompletableFuture[]::new))
                .thenApplyAsync(ignored -> new ReloadState(atlasFutures.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().join()))), backgroundExecutor)
                .thenCompose(barrier::m_6769_)
                .thenAcceptAsync(state -> state.atlasPreparations().values().forEach(AtlasSet.StitchResult::upload), gameExecutor);
    }

    @Override
    public void close()
    {
        this.atlases.close();
    }

    private record ReloadState(Map<ResourceLocation, AtlasSet.StitchResult> atlasPreparations)
    {
    }
}
