package net.minecraft.client.sounds;

import java.io.Closeable;

/**
 * Stand-in for the game's AudioStream: decoded sound, read from a stream that it closes.
 */
public interface AudioStream extends Closeable
{
}
