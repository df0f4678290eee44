package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for the game's DynamicTexture: keeps its image until it is closed.
 */
public class DynamicTexture extends AbstractTexture
{
    private final NativeImage pixels;

    /**
     * Unlike the game's constructor, uploads nothing to the GPU.
     */
    public DynamicTexture(NativeImage pixels)
    {
        this.pixels = pixels;
    }

    @Override
    public void load(ResourceManager resourceManager)
    {
    }

    @Override
    public void close()
    {
        this.pixels.close();
    }
}
