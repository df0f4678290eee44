package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for the game's SimpleTexture: loading reads its image from the packs and uploads it,
 * which closes the image.
 */
public class SimpleTexture extends AbstractTexture
{
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location)
    {
        this.location = location;
    }

    @Override
    public void load(ResourceManager resourceManager) throws IOException
    {
        try (TextureImage image = this.getTextureImage(resourceManager))
        {
            // Only surfaces a read error; unlike the game's load, it reads no blur or clamp
            // metadata and uploads nothing before the image is closed.
            image.getImage();
        }
    }

    protected TextureImage getTextureImage(ResourceManager resourceManager)
    {
        return TextureImage.load(resourceManager, this.location);
    }

    /**
     * An image read from the packs, or the error that reading it gave.
     */
    public static class TextureImage implements Closeable
    {
        @Nullable
        private final IOException exception;
        @Nullable
        private final NativeImage image;

        private TextureImage(@Nullable IOException exception, @Nullable NativeImage image)
        {
            this.exception = exception;
            this.image = image;
        }

        public static TextureImage load(ResourceManager resourceManager, ResourceLocation location)
        {
            // The game's version also reads the texture metadata section.
            try (InputStream in = resourceManager.m_215595_(location))
            {
                return new TextureImage(null, NativeImage.read(in));
            }
            catch (IOException e)
            {
                return new TextureImage(e, null);
            }
        }

        public NativeImage getImage() throws IOException
        {
            if (this.exception != null)
            {
                throw this.exception;
            }
            return this.image;
        }

        @Override
        public void close()
        {
            if (this.image != null)
            {
                this.image.close();
            }
        }
    }
}
