package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Stand-in for the game's PreparableReloadListener: prepares on the background executor, waits at
 * the barrier for every other listener, then applies on the game executor.
 */
public interface PreparableReloadListener
{
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager, ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor);

    interface PreparationBarrier
    {
        /**
         * wait: hands over what the listener prepared; completes with it once every listener got
         * here.
         */
        <T> CompletableFuture<T> m_6769_(T object);
    }
}
