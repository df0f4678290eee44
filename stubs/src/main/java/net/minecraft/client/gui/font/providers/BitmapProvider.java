package net.minecraft.client.gui.font.providers;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.font.GlyphProvider;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the game's glyph providers, whatever their type: holds its definition until closed
 * and counts the providers still open.
 */
public class BitmapProvider implements GlyphProvider
{
    private static final AtomicInteger OPEN = new AtomicInteger();
    private JsonObject definition;

    public BitmapProvider(JsonObject definition)
    {
        this.definition = definition;
        OPEN.incrementAndGet();
    }

    public static int openCount()
    {
        return OPEN.get();
    }

    @Override
    public synchronized void close()
    {
        if (this.definition != null)
        {
            this.definition = null;
            OPEN.decrementAndGet();
        }
    }
}
