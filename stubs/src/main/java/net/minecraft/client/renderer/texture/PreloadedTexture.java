package net.minecraft.client.renderer.texture;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for the game's PreloadedTexture: starts reading its image when constructed and again on
 * every reset, and takes the image read when it is loaded.
 */
public class PreloadedTexture extends SimpleTexture
{
    /**
     * future
     */
    @Nullable
    private CompletableFuture<SimpleTexture.TextureImage> f_118100_;

    public PreloadedTexture(ResourceManager resourceManager, ResourceLocation location, Executor executor)
    {
        super(location);
        this.f_118100_ = CompletableFuture.supplyAsync(() -> SimpleTexture.TextureImage.load(resourceManager, location), executor);
    }

    @Override
    protected SimpleTexture.TextureImage getTextureImage(ResourceManager resourceManager)
    {
        if (this.f_118100_ != null)
        {
            SimpleTexture.TextureImage image = this.f_118100_.join();
            this.f_118100_ = null;
            return image;
        }
        return SimpleTexture.TextureImage.load(resourceManager, this.location);
    }

    public CompletableFuture<Void> getFuture()
    {
        return this.f_118100_ == null ? CompletableFuture.completedFuture(null) : this.f_118100_.thenApply(image -> null);
    }

    @Override
    public void reset(TextureManager textureManager, ResourceManager resourceManager, ResourceLocation path, Executor executor)
    {
        this.f_118100_ = CompletableFuture.supplyAsync(() -> SimpleTexture.TextureImage.load(resourceManager, this.location), Util.m_183991_());
        // The game's class wraps this executor so that registration runs as a render call; here it
        // runs directly on it.
        this.f_118100_.thenRunAsync(() -> textureManager.register(this.location, this), executor);
    }
}
