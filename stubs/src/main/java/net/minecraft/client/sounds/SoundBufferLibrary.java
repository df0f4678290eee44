/*
 * Only opens streams; the game's class also loads and caches whole sound buffers.
 */
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.OggAudioStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * Stand-in for the game's SoundBufferLibrary: opens sound streams from the packs.
 */
public class SoundBufferLibrary
{
    /**
     * resourceManager
     */
    private final ResourceProvider f_120189_;

    public SoundBufferLibrary(ResourceProvider resourceProvider)
    {
        this.f_120189_ = resourceProvider;
    }

    public CompletableFuture<AudioStream> getStream(ResourceLocation location, boolean looping)
    {
        return CompletableFuture.supplyAsync(() ->
        {
            try
            {
                InputStream inputStream = this.f_120189_.m_215595_(location);
                return looping ? new LoopingAudioStream(OggAudioStream::new, inputStream) : new OggAudioStream(inputStream);
            }
            catch (IOException e)
            {
                throw new CompletionException(e);
            }
        }, Util.m_183991_());
    }
}
