package net.minecraft.client.sounds;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the game's LoopingAudioStream: buffers the input so that it can start over, and
 * decodes it through the given provider.
 */
public class LoopingAudioStream implements AudioStream
{
    private final AudioStream stream;
    private final BufferedInputStream bufferedInputStream;

    public LoopingAudioStream(AudioStreamProvider provider, InputStream input) throws IOException
    {
        this.bufferedInputStream = new BufferedInputStream(input);
        // Nothing resets to this mark; the game's stream rewinds to it when the sound ends.
        this.bufferedInputStream.mark(Integer.MAX_VALUE);
        this.stream = provider.create(this.bufferedInputStream);
    }

    @Override
    public void close() throws IOException
    {
        this.stream.close();
        this.bufferedInputStream.close();
    }

    @FunctionalInterface
    public interface AudioStreamProvider
    {
        AudioStream create(InputStream input) throws IOException;
    }
}
