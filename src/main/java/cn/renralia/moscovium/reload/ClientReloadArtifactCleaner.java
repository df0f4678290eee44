/*
 * Registers one cleaner with ReloadArtifactCleaner that releases resources held by reload
 * artifacts: sprite contents reached through sprite loader preparations, atlas stitch results or
 * model manager reload state, and glyph providers from font preparation state. cleanupArtifact
 * picks a branch by runtime type. Stitch results and reload state both lead into
 * cleanupSpritePreparations, which waits for the preparation's future before closing sprites.
 * Identity sets stop a shared object from being closed twice in one pass, and a failed close is
 * logged instead of propagated.
 */
package cn.renralia.moscovium.reload;

import cn.renralia.moscovium.MoscoviumConfig;
import cn.renralia.moscovium.mixin.client.AtlasSetStitchResultAccessor;
import cn.renralia.moscovium.mixin.client.FontManagerPreparationAccessor;
import cn.renralia.moscovium.mixin.client.ModelManagerReloadStateAccessor;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.AtlasSet;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Client-side reload artifact cleaner that handles orphaned reload
 * preparation objects (sprites, fonts, atlases).
 */
public final class ClientReloadArtifactCleaner {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A separate flag is needed because two evaluations of the same method reference are not
     * guaranteed to give equal objects, so addIfAbsent alone might register the cleaner twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private ClientReloadArtifactCleaner() {}

    /** Register client cleaners into the reload SPI.  Idempotent. */
    public static void register() {
        // compareAndSet lets exactly one thread win when several call register at the same time.
        if (REGISTERED.compareAndSet(false, true)) {
            ReloadArtifactCleaner.registerCleaner(ClientReloadArtifactCleaner::cleanupArtifact);
        }
    }

    /**
     * Each matching branch returns, so an artifact that matches several of these types is handled
     * only by the first check it passes, in the order shown.
     */
    private static void cleanupArtifact(Object artifact) {
        // Sprite loader preparations (SpriteContents images)
        if (artifact instanceof SpriteLoader.Preparations prep) {
            cleanupSpritePreparations(prep);
            return;
        }

        // Atlas stitch result (wrapping sprite loader preparations)
        if (artifact instanceof AtlasSet.StitchResult stitchResult) {
            cleanupStitchResult(stitchResult);
            return;
        }

        // Model manager reload state (may contain atlas preparations)
        if (artifact instanceof ModelManagerReloadStateAccessor reloadState) {
            var atlasPreparations = reloadState.moscovium$getAtlasPreparations();
            if (atlasPreparations != null) {
                // The identity set lets one StitchResult stored under several atlas keys be
                // cleaned once, while distinct results that compare equal are still each cleaned.
                Set<AtlasSet.StitchResult> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                for (AtlasSet.StitchResult value : atlasPreparations.values()) {
                    if (value != null && seen.add(value)) {
                        cleanupStitchResult(value);
                    }
                }
            }
            return;
        }

        // Font manager prepared providers
        if (artifact instanceof FontManagerPreparationAccessor fontPrep) {
            List<GlyphProvider> providers = fontPrep.moscovium$getAllProviders();
            if (providers != null) {
                Set<GlyphProvider> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                for (GlyphProvider provider : providers) {
                    if (provider != null && seen.add(provider)) {
                        try {
                            provider.close();
                        } catch (Throwable throwable) {
                            LOGGER.warn("[Moscovium] Failed to close orphaned GlyphProvider {}",
                                    provider.getClass().getName(), throwable);
                        }
                    }
                }
                // The count includes providers whose close threw, because seen.add runs before
                // close.
                if (MoscoviumConfig.debugLogging) {
                    LOGGER.info("[Moscovium] Closed {} GlyphProvider instances from orphaned FontManager.Preparation", seen.size());
                }
            }
        }
    }

    private static void cleanupStitchResult(AtlasSet.StitchResult stitchResult) {
        if (stitchResult instanceof AtlasSetStitchResultAccessor accessor) {
            SpriteLoader.Preparations spritePreparations = accessor.moscovium$getPreparations();
            if (spritePreparations != null) {
                cleanupSpritePreparations(spritePreparations);
            }
        }
    }

    private static void cleanupSpritePreparations(SpriteLoader.Preparations prep) {
        // With a null future the sprites are closed at once; otherwise whenComplete closes them
        // after success or failure alike (the exception is ignored), and runs right away on the
        // caller if the future is already done.
        CompletableFuture<Void> ready = prep.f_244415_();
        if (ready == null) {
            closeSpritePreparations(prep);
            return;
        }
        // Wait for the preparation's ready future to complete before releasing the sprites.
        ready.whenComplete((ignored, ex) -> closeSpritePreparations(prep));
    }

    private static void closeSpritePreparations(SpriteLoader.Preparations prep) {
        // One set spans the missing sprite and every region, so contents shared by several sprites
        // are closed once; if the missing sprite also appears in regions, it adds 1 to the count,
        // not 2.
        Set<SpriteContents> closed = Collections.newSetFromMap(new IdentityHashMap<>());

        // Fallback / missing sprite
        closeSprite(prep.f_243912_(), closed);

        // Regular sprites
        Map<ResourceLocation, TextureAtlasSprite> regions = prep.f_243807_();
        if (regions != null) {
            for (TextureAtlasSprite sprite : regions.values()) {
                closeSprite(sprite, closed);
            }
        }

        // closed.size() also counts contents whose close threw.
        if (MoscoviumConfig.debugLogging) {
            LOGGER.info("[Moscovium] Closed {} SpriteContents from orphaned SpriteLoader.Preparations", closed.size());
        }
    }

    private static void closeSprite(@Nullable TextureAtlasSprite sprite, Set<SpriteContents> closed) {
        if (sprite == null) return;
        SpriteContents contents = sprite.m_245424_();  // vanilla method
        // Adding to the set before closing means contents whose close throws are not retried later
        // in the same pass.
        if (contents != null && closed.add(contents)) {
            try {
                contents.close();
            } catch (Throwable throwable) {
                LOGGER.warn("[Moscovium] Failed to close orphaned SpriteContents {}",
                        contents.m_246162_(), throwable);
            }
        }
    }
}
