package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for the game's SpriteContents: holds the image it read until it is closed, and counts
 * the contents still open.
 */
public class SpriteContents implements AutoCloseable
{
    /**
     * Not in the game's class: how many contents were built and not yet closed.
     */
    private static final AtomicInteger OPEN = new AtomicInteger();
    private final ResourceLocation name;
    private byte[] image;

    public SpriteContents(ResourceLocation name, byte[] image)
    {
        this.name = name;
        this.image = image;
        OPEN.incrementAndGet();
    }

    public static int openCount()
    {
        return OPEN.get();
    }

    /**
     * name
     */
    public ResourceLocation m_246162_()
    {
        return this.name;
    }

    @Override
    public synchronized void close()
    {
        if (this.image != null)
        {
            this.image = null;
            OPEN.decrementAndGet();
        }
    }
}
