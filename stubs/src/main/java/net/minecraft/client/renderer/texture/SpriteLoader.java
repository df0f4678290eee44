package net.minecraft.client.renderer.texture;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * Stand-in for the game's SpriteLoader: reads every png under textures/<directory>/ of the packs
 * into sprite contents, plus the missing sprite.
 */
public final class SpriteLoader
{
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation MISSING = new ResourceLocation("missingno");

    private SpriteLoader()
    {
    }

    public static CompletableFuture<Preparations> loadAndStitch(ResourceManager resourceManager, String directory, Executor executor)
    {
        return CompletableFuture.supplyAsync(() ->
        {
            Map<ResourceLocation, TextureAtlasSprite> regions = new HashMap<>();
            // Unlike the game's loader, reads no atlas source files and stitches nothing.
            resourceManager.listResources("textures/" + directory, location -> location.path().endsWith(".png")).forEach((location, supplier) ->
            {
                try (InputStream in = supplier.get())
                {
                    regions.put(location, new TextureAtlasSprite(new SpriteContents(location, in.readAllBytes())));
                }
                catch (IOException e)
                {
                    LOGGER.error("Using missing texture, unable to load {}", location, e);
                }
            });
            TextureAtlasSprite missing = new TextureAtlasSprite(new SpriteContents(MISSING, new byte[0]));
            // This future runs an empty task; the game's one builds every sprite's mipmaps.
            return new Preparations(missing, regions, CompletableFuture.runAsync(() -> { }, executor));
        }, executor);
    }

    /**
     * The missing sprite, every sprite by name, and the future that readies them for upload.
     */
    public record Preparations(TextureAtlasSprite f_243912_, Map<ResourceLocation, TextureAtlasSprite> f_243807_, CompletableFuture<Void> f_244415_)
    {
    }
}
