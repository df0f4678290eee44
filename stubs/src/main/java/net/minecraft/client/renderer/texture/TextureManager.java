package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Stand-in for the game's TextureManager: the registered textures by location. The stand-in has no
 * missing-texture fallback: a texture that cannot be loaded makes its registration throw.
 */
public class TextureManager implements PreparableReloadListener, AutoCloseable
{
    private final Map<ResourceLocation, AbstractTexture> byPath = new ConcurrentHashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager)
    {
        this.resourceManager = resourceManager;
    }

    public void register(ResourceLocation path, AbstractTexture texture)
    {
        try
        {
            texture.load(this.resourceManager);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Failed to load texture " + path, e);
        }
        AbstractTexture previous = this.byPath.put(path, texture);
        if (previous != null && previous != texture)
        {
            previous.close();
        }
    }

    @Nullable
    public AbstractTexture getTexture(ResourceLocation path)
    {
        return this.byPath.get(path);
    }

    public int getTextureCount()
    {
        return this.byPath.size();
    }

    public CompletableFuture<Void> preload(ResourceLocation path, Executor executor)
    {
        if (!this.byPath.containsKey(path))
        {
            PreloadedTexture texture = new PreloadedTexture(this.resourceManager, path, executor);
            this.byPath.put(path, texture);
            // The game's manager runs this registration as a render call on the render thread;
            // here it runs straight through Minecraft.getInstance().
            return texture.getFuture().thenRunAsync(() -> this.register(path, texture), Minecraft.getInstance());
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * release: unregisters the texture and closes it.
     */
    public void m_118513_(ResourceLocation path)
    {
        AbstractTexture texture = this.byPath.remove(path);
        if (texture != null)
        {
            texture.close();
        }
    }

    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager, ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor)
    {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The game preloads the title screen's textures here and runs the reset pass as a render
        // call rather than straight on the game executor.
        this.preload(Minecraft.LOGO, backgroundExecutor).thenCompose(barrier::m_6769_).thenAcceptAsync(ignored ->
        {
            for (Map.Entry<ResourceLocation, AbstractTexture> entry : new ArrayList<>(this.byPath.entrySet()))
            {
                entry.getValue().reset(this, resourceManager, entry.getKey(), gameExecutor);
            }
            Minecraft.getInstance().execute(() -> done.complete(null));
        }, gameExecutor);
        return done;
    }

    @Override
    public void close()
    {
        this.byPath.values().forEach(AbstractTexture::close);
        this.byPath.clear();
    }
}
