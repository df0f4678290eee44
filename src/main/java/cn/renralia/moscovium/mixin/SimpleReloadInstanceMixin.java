/*
 * Makes a failed resource reload stop early and clean up what listeners had already prepared. Each
 * listener's preparation barrier is wrapped so that every non-null object passed through it stays
 * queued until the original barrier's stage completes. The listener futures are captured on their
 * way into Util.sequenceFailFast. A callback on f_10800_ reacts to the first failure by failing
 * f_10799_, cancelling unfinished listener futures and cleaning up every queued object. Once
 * moscovium$failed is set, barrier calls that arrive later clean up their own object at once and
 * return a failed stage.
 */
package cn.renralia.moscovium.mixin;

import cn.renralia.moscovium.MoscoviumConfig;
import cn.renralia.moscovium.reload.ReloadArtifactCleaner;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.util.Unit;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SimpleReloadInstance.class)
public abstract class SimpleReloadInstanceMixin<S>
{
    @Shadow
    @Final
    protected CompletableFuture<Unit> f_10799_;

    @Shadow
    protected CompletableFuture<List<S>> f_10800_;

    /**
     * Written by barriers on any thread and drained by the failure callback, so a concurrent queue
     * is used.
     */
    @Unique
    private final ConcurrentLinkedQueue<ReloadArtifactCleaner.PendingArtifact> moscovium$pendingArtifacts = new ConcurrentLinkedQueue<>();

    /**
     * Flips from false to true only once, through compareAndSet in the failure callback; barriers
     * read it.
     */
    @Unique
    private final AtomicBoolean moscovium$failed = new AtomicBoolean(false);

    /**
     * Set during construction and read in the completion callback, possibly on another thread. It
     * stays null if the capture never ran.
     */
    @Unique
    private volatile List<CompletableFuture<S>> moscovium$listenerFutures;

    @ModifyArg(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/packs/resources/SimpleReloadInstance$StateFactory;create(Lnet/minecraft/server/packs/resources/PreparableReloadListener$PreparationBarrier;Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/server/packs/resources/PreparableReloadListener;Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"
            ),
            index = 0
    )
    private PreparableReloadListener.PreparationBarrier moscovium$wrapPreparationBarrier(final PreparableReloadListener.PreparationBarrier original)
    {
        // The setting is read once per listener's barrier. When it is off, the original barrier is
        // used unchanged.
        if (!MoscoviumConfig.enableReloadFailureCleanup)
        {
            return original;
        }

        // Copied into locals for capture by the anonymous barrier below.
        final AtomicBoolean failed = this.moscovium$failed;
        final ConcurrentLinkedQueue<ReloadArtifactCleaner.PendingArtifact> pendingArtifacts = this.moscovium$pendingArtifacts;

        return new PreparableReloadListener.PreparationBarrier()
        {
            @Override
            public <T> CompletableFuture<T> m_6769_(final T object)
            {
                // After a failure the object is cleaned up at once. The returned failed future
                // completes every dependent stage exceptionally, so the listener's later stages do
                // not run.
                if (failed.get())
                {
                    ReloadArtifactCleaner.cleanup(object);
                    return CompletableFuture.failedFuture(new CancellationException("Resource reload already failed"));
                }

                // Null objects are not tracked and pass straight through to the original barrier.
                final ReloadArtifactCleaner.PendingArtifact pending = object != null
                        ? new ReloadArtifactCleaner.PendingArtifact(object)
                        : null;

                if (pending != null)
                {
                    pendingArtifacts.add(pending);

                    // The reload may have failed between the first check and enqueueing; whoever claims the artifact cleans it up.
                    if (failed.get())
                    {
                        // This path and the failure loop each clean up the object only when
                        // tryClaim returns true.
                        if (pending.tryClaim())
                        {
                            pendingArtifacts.remove(pending);
                            ReloadArtifactCleaner.cleanup(object);
                        }
                        return CompletableFuture.failedFuture(new CancellationException("Resource reload already failed"));
                    }
                }

                // Reached only if no failure was seen after enqueueing.
                final CompletableFuture<T> stage = original.m_6769_(object);
                if (pending == null)
                {
                    return stage;
                }

                // When the original stage completes normally, the object is marked consumed and
                // dequeued. If that stage fails, thenApply is skipped and the object stays queued
                // for the failure loop.
                return stage.thenApply(value ->
                {
                    pending.markConsumed();
                    pendingArtifacts.remove(pending);
                    return value;
                });
            }
        };
    }

    @ModifyArg(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/Util;sequenceFailFast(Ljava/util/List;)Ljava/util/concurrent/CompletableFuture;"
            ),
            index = 0
    )
    private List<CompletableFuture<S>> moscovium$captureListenerFutures(final List<CompletableFuture<S>> list)
    {
        // Stores an immutable copy and passes the original list on unchanged.
        this.moscovium$listenerFutures = List.copyOf(list);
        return list;
    }

    @Inject(
            method = "<init>",
            at = @At("TAIL")
    )
    private void moscovium$attachFailureCleanup(final CallbackInfo ci)
    {
        // Reads the setting when the reload finishes, not when it starts. With the setting off at
        // that point, the queue is cleared and nothing is cleaned up or cancelled.
        this.f_10800_.whenComplete((result, ex) ->
        {
            if (!MoscoviumConfig.enableReloadFailureCleanup)
            {
                this.moscovium$pendingArtifacts.clear();
                return;
            }

            // On success every artifact was consumed by its listener, so the queue is just
            // emptied.
            if (ex == null)
            {
                this.moscovium$pendingArtifacts.clear();
                return;
            }

            // Only the first failure proceeds; from here on, barriers see the flag set.
            if (!this.moscovium$failed.compareAndSet(false, true))
            {
                return;
            }

            // Fails f_10799_ with the same error; completeExceptionally has no effect if that
            // future is already complete.
            this.f_10799_.completeExceptionally(ex);

            final List<CompletableFuture<S>> futures = this.moscovium$listenerFutures;
            if (futures != null)
            {
                for (final CompletableFuture<S> future : futures)
                {
                    if (future != null && !future.isDone())
                    {
                        // Unfinished futures are cancelled without interrupting; futures that are
                        // already done are left as they are.
                        future.cancel(false);
                    }
                }
            }

            ReloadArtifactCleaner.PendingArtifact pending;
            // Drains the queue. Objects enqueued after the flag was set are handled by the
            // barrier's own recheck.
            while ((pending = this.moscovium$pendingArtifacts.poll()) != null)
            {
                if (pending.tryClaim())
                {
                    ReloadArtifactCleaner.cleanup(pending.value);
                }
            }
        });
    }
}
