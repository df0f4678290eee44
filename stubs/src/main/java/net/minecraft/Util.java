package net.minecraft;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Stand-in for the game's Util: its background executor and its fail-fast sequence of futures.
 */
public final class Util
{
    private static final AtomicInteger WORKERS = new AtomicInteger();
    /**
     * This is a fixed pool with no upper bound on its size, where the game's background executor
     * is a ForkJoinPool whose thread count is capped.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1), runnable ->
            {
                Thread thread = new Thread(runnable, "Worker-Main-" + WORKERS.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    private Util()
    {
    }

    public static ExecutorService m_183991_()
    {
        return BACKGROUND;
    }

    /**
     * Completes with every result in order, or exceptionally as soon as any of the futures fails.
     */
    public static <V> CompletableFuture<List<V>> sequenceFailFast(List<? extends CompletableFuture<? extends V>> futures)
    {
        CompletableFuture<List<V>> failed = new CompletableFuture<>();
        futures.forEach(future -> future.whenComplete((value, error) ->
        {
            if (error != null)
            {
                failed.completeExceptionally(error);
            }
        }));
        CompletableFuture<List<V>> all = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> futures.stream().<V>map(CompletableFuture::join).toList());
        return all.applyToEither(failed, Function.identity());
    }
}
