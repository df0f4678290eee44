/*
 * Checks just the capture pattern; the game's decoder also parses the Vorbis headers here.
 */
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.client.sounds.AudioStream;

/**
 * Stand-in for the game's Ogg decoder: reads the start of the stream and refuses what is not an Ogg
 * stream. It decodes nothing.
 */
public class OggAudioStream implements AudioStream
{
    private static final byte[] CAPTURE_PATTERN = "OggS".getBytes(StandardCharsets.US_ASCII);
    private final InputStream input;

    public OggAudioStream(InputStream input) throws IOException
    {
        this.input = input;
        if (!Arrays.equals(input.readNBytes(CAPTURE_PATTERN.length), CAPTURE_PATTERN))
        {
            throw new IOException("Failed to read Ogg file: not an Ogg stream");
        }
    }

    @Override
    public void close() throws IOException
    {
        this.input.close();
    }
}
