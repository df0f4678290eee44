/*
 * Unlike the game's class, keeps no OpenGL texture id.
 */
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for the game's AbstractTexture: a texture that the TextureManager loads and, on a
 * resource reload, resets.
 */
public abstract class AbstractTexture implements AutoCloseable
{
    public abstract void load(ResourceManager resourceManager) throws IOException;

    public void reset(TextureManager textureManager, ResourceManager resourceManager, ResourceLocation path, Executor executor)
    {
        textureManager.register(path, this);
    }

    @Override
    public void close()
    {
    }
}
