/*
 * When enableSoundStreamLeakFix is on, replaces the stream opening in getStream with an async task
 * that closes the opened input stream if building the audio stream throws. With the flag off, the
 * original method runs unchanged.
 */
package cn.renralia.moscovium.mixin.client;

import cn.renralia.moscovium.MoscoviumConfig;

import com.mojang.blaze3d.audio.OggAudioStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.LoopingAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.apache.commons.io.IOUtils;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBufferLibrary.class)
public abstract class SoundBufferLibraryMixin {

    @Shadow
    @Final
    private ResourceProvider f_120189_;

    /**
     * cancellable is required; setReturnValue below cancels the original getStream and makes this
     * future its result.
     */
    @Inject(method = "getStream", at = @At("HEAD"), cancellable = true)
    private void moscovium$getStreamSafe(ResourceLocation soundID, boolean isWrapper, CallbackInfoReturnable<CompletableFuture<AudioStream>> cir) {
        if (!MoscoviumConfig.enableSoundStreamLeakFix) {
            return;
        }
        cir.setReturnValue(CompletableFuture.supplyAsync(() -> {
            // Starts as null so both catch blocks can pass it to closeQuietly even when opening
            // the resource itself threw. closeQuietly ignores null.
            InputStream inputStream = null;
            try {
                inputStream = this.f_120189_.m_215595_(soundID);
                // isWrapper picks a looping wrapper over plain Ogg decoding. On success, the input
                // stream is owned by the returned audio stream and is not closed here.
                return isWrapper
                        ? new LoopingAudioStream(OggAudioStream::new, inputStream)
                        : new OggAudioStream(inputStream);
            } catch (IOException ioexception) {
                IOUtils.closeQuietly(inputStream);
                // The checked IOException is wrapped so it can leave the supplier. The future then
                // completes exceptionally with that cause.
                throw new CompletionException(ioexception);
            } catch (Throwable throwable) {
                IOUtils.closeQuietly(inputStream);
                // Rethrowing compiles because the only checked exception the try body can throw is
                // already caught above, so only unchecked throwables reach here.
                throw throwable;
            }
        }, Util.m_183991_()));
    }
}
