package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for the game's AtlasSet: the block atlas, stitched from textures/block/. Uploading a
 * stitch result closes the sprites the atlas held before.
 */
public class AtlasSet
{
    public static final ResourceLocation BLOCK_ATLAS = new ResourceLocation("textures/atlas/blocks.png");
    private final Map<ResourceLocation, SpriteLoader.Preparations> uploaded = new ConcurrentHashMap<>();

    public Map<ResourceLocation, CompletableFuture<StitchResult>> scheduleLoad(ResourceManager resourceManager, Executor executor)
    {
        // Only the block atlas is scheduled; the game's set loads every atlas it was built with.
        return Map.of(BLOCK_ATLAS, SpriteLoader.loadAndStitch(resourceManager, "block", executor)
                .thenApply(preparations -> new StitchResult(this, BLOCK_ATLAS, preparations)));
    }

    public void close()
    {
        this.uploaded.values().forEach(AtlasSet::clearTextureData);
        this.uploaded.clear();
    }

    public static class StitchResult
    {
        private final AtlasSet atlasSet;
        private final ResourceLocation atlas;
        private final SpriteLoader.Preparations preparations;

        public StitchResult(AtlasSet atlasSet, ResourceLocation atlas, SpriteLoader.Preparations preparations)
        {
            this.atlasSet = atlasSet;
            this.atlas = atlas;
            this.preparations = preparations;
        }

        public void upload()
        {
            // The game uploads into a GPU atlas texture; here the preparations are only stored.
            SpriteLoader.Preparations previous = this.atlasSet.uploaded.put(this.atlas, this.preparations);
            if (previous != null)
            {
                clearTextureData(previous);
            }
        }
    }

    private static void clearTextureData(SpriteLoader.Preparations preparations)
    {
        preparations.f_243912_().m_245424_().close();
        preparations.f_243807_().values().forEach(sprite -> sprite.m_245424_().close());
    }
}
