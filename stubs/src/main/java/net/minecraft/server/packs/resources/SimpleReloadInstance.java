package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.Util;
import net.minecraft.util.Unit;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Stand-in for the game's SimpleReloadInstance: one state per listener, a barrier that opens when
 * every listener has reached it, and the fail-fast sequence of the listeners' futures.
 */
public class SimpleReloadInstance<S> implements ReloadInstance
{
    /**
     * allPreparations
     */
    protected final CompletableFuture<Unit> f_10799_ = new CompletableFuture<>();
    /**
     * allDone
     */
    protected CompletableFuture<List<S>> f_10800_;
    private final Set<PreparableReloadListener> preparingListeners;

    protected SimpleReloadInstance(Executor backgroundExecutor, Executor gameExecutor, ResourceManager resourceManager,
            List<PreparableReloadListener> listeners, StateFactory<S> stateFactory, CompletableFuture<Unit> waitingFor)
    {
        this.preparingListeners = new HashSet<>(listeners);
        List<CompletableFuture<S>> futures = new ArrayList<>();
        CompletableFuture<?> previous = waitingFor;
        for (PreparableReloadListener listener : listeners)
        {
            final CompletableFuture<?> before = previous;
            // The executors reach each listener as given, so no tasks are counted here, whereas
            // the game's instance wraps them to count started and finished tasks for its reload
            // progress.
            CompletableFuture<S> future = stateFactory.create(new PreparableReloadListener.PreparationBarrier()
            {
                @Override
                public <T> CompletableFuture<T> m_6769_(T object)
                {
                    gameExecutor.execute(() ->
                    {
                        SimpleReloadInstance.this.preparingListeners.remove(listener);
                        if (SimpleReloadInstance.this.preparingListeners.isEmpty())
                        {
                            SimpleReloadInstance.this.f_10799_.complete(Unit.INSTANCE);
                        }
                    });
                    return SimpleReloadInstance.this.f_10799_.thenCombine(before, (unit, ignored) -> object);
                }
            }, resourceManager, listener, backgroundExecutor, gameExecutor);
            futures.add(future);
            previous = future;
        }
        this.f_10800_ = Util.sequenceFailFast(futures);
    }

    public static SimpleReloadInstance<Void> of(ResourceManager resourceManager, List<PreparableReloadListener> listeners,
            Executor backgroundExecutor, Executor gameExecutor, CompletableFuture<Unit> waitingFor)
    {
        return new SimpleReloadInstance<>(backgroundExecutor, gameExecutor, resourceManager, listeners,
                (barrier, manager, listener, background, game) -> listener.reload(barrier, manager, ProfilerFiller.INACTIVE,
                        ProfilerFiller.INACTIVE, background, game), waitingFor);
    }

    @Override
    public CompletableFuture<?> m_7237_()
    {
        return this.f_10800_;
    }

    @FunctionalInterface
    protected interface StateFactory<S>
    {
        CompletableFuture<S> create(PreparableReloadListener.PreparationBarrier barrier, ResourceManager resourceManager,
                PreparableReloadListener listener, Executor backgroundExecutor, Executor gameExecutor);
    }
}
