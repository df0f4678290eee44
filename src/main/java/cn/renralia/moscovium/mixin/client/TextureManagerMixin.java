/*
 * When enableTextureReloadFixes is on, links the future returned by the texture manager's reload
 * to the stage created by its thenAcceptAsync call, so a failure in that stage also fails the
 * returned future. A HEAD injection clears a thread-local, a redirect stores the stage in it, and
 * a RETURN injection reads and clears it, then attaches a failure handler. All three must run on
 * one thread in that order within a single reload call.
 */
package cn.renralia.moscovium.mixin.client;

import cn.renralia.moscovium.MoscoviumConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TextureManager.class)
public abstract class TextureManagerMixin {
    /**
     * Per-thread, so reload calls on different threads cannot read each other's stage. It holds a
     * value only between the redirect and the RETURN injection.
     */
    @Unique
    private static final ThreadLocal<CompletableFuture<Void>> MOSCOVIUM$RELOAD_STAGE = new ThreadLocal<>();

    @Inject(method = "reload", at = @At("HEAD"))
    private void moscovium$clearReloadStage(
            PreparableReloadListener.PreparationBarrier barrier,
            ResourceManager resourceManager,
            ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler,
            Executor backgroundExecutor,
            Executor gameExecutor,
            CallbackInfoReturnable<CompletableFuture<Void>> cir
    ) {
        // Cleared first, so a stage left by an earlier call that exited without reaching RETURN is
        // never linked to this reload.
        MOSCOVIUM$RELOAD_STAGE.remove();
    }

    /**
     * Intercepts every thenAcceptAsync(Consumer, Executor) call inside reload. If there were
     * several, the thread-local would keep only the last stage.
     */
    @Redirect(
            method = "reload",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/concurrent/CompletableFuture;thenAcceptAsync(Ljava/util/function/Consumer;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;",
                    remap = false
            )
    )
    private CompletableFuture<Void> moscovium$captureReloadStage(
            CompletableFuture<Void> target,
            Consumer<? super Void> action,
            Executor executor
    ) {
        // The original call is always made and its stage returned, so reload behaves the same when
        // the flag is off.
        CompletableFuture<Void> stage = target.thenAcceptAsync(action, executor);
        if (MoscoviumConfig.enableTextureReloadFixes) {
            MOSCOVIUM$RELOAD_STAGE.set(stage);
        }
        return stage;
    }

    @Inject(method = "reload", at = @At("RETURN"))
    private void moscovium$propagateReloadException(
            PreparableReloadListener.PreparationBarrier barrier,
            ResourceManager resourceManager,
            ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler,
            Executor backgroundExecutor,
            Executor gameExecutor,
            CallbackInfoReturnable<CompletableFuture<Void>> cir
    ) {
        CompletableFuture<Void> stage;
        // Removed in finally, so the thread-local holds nothing after reload returns, whatever
        // happens here.
        try {
            stage = MOSCOVIUM$RELOAD_STAGE.get();
        } finally {
            MOSCOVIUM$RELOAD_STAGE.remove();
        }

        CompletableFuture<Void> reloadFuture = cir.getReturnValue();
        // Nothing is linked when the flag is off, no stage was captured, or reload returned null.
        if (!MoscoviumConfig.enableTextureReloadFixes || stage == null || reloadFuture == null) {
            return;
        }

        // Only failures are forwarded, and a normal completion of the stage leaves the reload
        // future alone. If the reload future is already complete, completeExceptionally has no
        // effect.
        stage.whenComplete((ignored, ex) -> {
            if (ex != null) {
                reloadFuture.completeExceptionally(ex);
            }
        });
    }
}
