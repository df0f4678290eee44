package com.mojang.blaze3d.font;

/**
 * Stand-in for the game's GlyphProvider: a source of glyphs that may hold resources until closed.
 */
public interface GlyphProvider extends AutoCloseable
{
    @Override
    default void close()
    {
    }
}
