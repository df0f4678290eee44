package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the game's NativeImage: holds the bytes it read until it is closed, and counts the
 * images still open, which the game's native memory would hold.
 */
public final class NativeImage implements AutoCloseable
{
    private static final AtomicInteger OPEN = new AtomicInteger();
    private byte[] pixels;

    private NativeImage(byte[] pixels)
    {
        this.pixels = pixels;
        OPEN.incrementAndGet();
    }

    public static NativeImage read(InputStream in) throws IOException
    {
        // The bytes are kept without decoding, so data that is not an image reads without the
        // IOException that the game's NativeImage throws when it cannot decode it.
        return new NativeImage(in.readAllBytes());
    }

    public static int openCount()
    {
        return OPEN.get();
    }

    @Override
    public synchronized void close()
    {
        if (this.pixels != null)
        {
            this.pixels = null;
            OPEN.decrementAndGet();
        }
    }
}
