/*
 * When enableTextureReloadFixes is on, detaches a preloaded texture's pending image future at the
 * start of reset and after close. The image is closed once that future finishes. Detaching and
 * closing are split so the caller never blocks waiting on the future.
 */
package cn.renralia.moscovium.mixin.client;

import cn.renralia.moscovium.MoscoviumConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.PreloadedTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PreloadedTexture.class)
public abstract class PreloadedTextureMixin extends SimpleTexture {

    @Shadow
    @Nullable
    private CompletableFuture<SimpleTexture.TextureImage> f_118100_;

    protected PreloadedTextureMixin(ResourceLocation location) {
        super(location);
    }

    @Unique
    private void moscovium$releasePendingFuture() {
        CompletableFuture<SimpleTexture.TextureImage> pending;

        // Read and nulled under the instance lock, so two concurrent calls of this method cannot
        // both take the same future and close its image twice.
        synchronized (this) {
            pending = this.f_118100_;
            if (pending == null) {
                return;
            }

            this.f_118100_ = null;
        }

        // Closing is deferred until the future completes. A future that failed passes a null
        // image, so there is nothing to close.
        pending.whenComplete((img, ex) -> {
            if (img != null) {
                img.close();
            }
        });
    }

    /**
     * Runs before reset's own body, so any earlier pending future is detached first.
     */
    @Inject(method = "reset", at = @At("HEAD"))
    private void moscovium$onResetHead(TextureManager textureManager, ResourceManager resourceManager, ResourceLocation path, Executor executor, CallbackInfo ci) {
        if (MoscoviumConfig.enableTextureReloadFixes) {
            this.moscovium$releasePendingFuture();
        }
    }

    @Override
    public void close() {
        // The base texture is closed first; the pending image is then released without waiting.
        super.close();
        if (MoscoviumConfig.enableTextureReloadFixes) {
            this.moscovium$releasePendingFuture();
        }
    }
}
