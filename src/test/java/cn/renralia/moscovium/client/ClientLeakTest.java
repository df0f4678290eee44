/*
 * Drives client classes directly to check that the mod's leak guards work: preloaded textures
 * close their images when reset or closed before loading, a sound stream that fails to open lets
 * go of its zip, and the pack screen releases the icon textures it registered. The last test turns
 * the three switches off and shows each leak staying, then turns them back on. The zips made once
 * in load serve every test.
 */
package cn.renralia.moscovium.client;

import cn.renralia.moscovium.MoscoviumConfig;
import cn.renralia.moscovium.TestGame;
import cn.renralia.moscovium.zip.ManagedZipAccess;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.PreloadedTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientLeakTest
{
    /**
     * Its zip entry holds "RIFF", which the OggAudioStream constructor rejects for lacking the Ogg
     * capture pattern, so every stream for it fails.
     */
    private static final ResourceLocation BAD_SOUND = new ResourceLocation("sounds/bad.ogg");

    @TempDir
    static Path dir;
    private static File logo;
    private static File sounds;
    private static List<Pack> packs;

    @BeforeAll
    static void load() throws IOException
    {
        TestGame.load();
        logo = TestGame.zip(dir, "logo.zip", "assets/minecraft/textures/gui/title/minecraft.png", "logo");
        sounds = TestGame.zip(dir, "sounds.zip", "assets/minecraft/sounds/bad.ogg", "RIFF", "assets/minecraft/sounds/good.ogg", "OggS");
        File icon = TestGame.zip(dir, "icon.zip", "pack.png", "icon");
        File plain = TestGame.zip(dir, "plain.zip", "pack.mcmeta", "{}");
        // Only the icon pack has a pack.png, and the screen tests expect exactly one texture more
        // while the screen is open.
        packs = List.of(new Pack("icon", () -> new FilePackResources("icon", icon)), new Pack("plain", () -> new FilePackResources("plain", plain)));
    }

    /**
     * Constructs a preloaded texture, resets it before its load (its registration never runs) and
     * closes it.
     */
    private static void resetBeforeLoadThenClose(MultiPackResourceManager resources)
    {
        // Runnable::run performs the preload at once on this thread, before reset is called.
        PreloadedTexture texture = new PreloadedTexture(resources, Minecraft.LOGO, Runnable::run);
        // The no-op executor drops the task reset hands it; with enableTextureReloadFixes off this
        // leaves two images open, as the last test counts.
        texture.reset(new TextureManager(resources), resources, Minecraft.LOGO, task -> { });
        texture.close();
    }

    @Test
    void preloadedImagesResetOrClosedBeforeTheirLoadAreClosed() throws Exception
    {
        try (MultiPackResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of(new FilePackResources("logo", logo))))
        {
            int images = NativeImage.openCount();
            resetBeforeLoadThenClose(resources);
            // Both images of the never-loaded texture must be closed, bringing the count back to
            // its start.
            TestGame.await(() -> NativeImage.openCount() == images);

            PreloadedTexture loaded = new PreloadedTexture(resources, Minecraft.LOGO, Runnable::run);
            // The usual order, load then reset and close, must also return the count to its start.
            loaded.load(resources);
            loaded.reset(new TextureManager(resources), resources, Minecraft.LOGO, task -> { });
            loaded.close();
            TestGame.await(() -> NativeImage.openCount() == images);
        }
    }

    @Test
    void aFailedSoundStreamLeavesItsZipFreeAndAGoodOneOpen() throws IOException
    {
        try (FilePackResources pack = new FilePackResources("sounds", sounds))
        {
            SoundBufferLibrary library = new SoundBufferLibrary(new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of(pack)));
            // The bad entry fails in the OggAudioStream constructor, which surfaces as
            // CompletionException from join.
            assertThrows(CompletionException.class, () -> library.getStream(BAD_SOUND, false).join());
            // True here means the zip could be closed, so the failed stream left no input open on
            // it.
            assertTrue(((ManagedZipAccess) pack).moscovium$trimIfIdle(0L, true));
            AudioStream good = library.getStream(new ResourceLocation("sounds/good.ogg"), true).join();
            // The good stream is still open, so the zip must stay; after its close the trim
            // succeeds.
            assertFalse(((ManagedZipAccess) pack).moscovium$trimIfIdle(0L, true));
            good.close();
            assertTrue(((ManagedZipAccess) pack).moscovium$trimIfIdle(0L, true));
        }
    }

    @Test
    void thePackScreenReleasesTheIconsItLoaded() throws IOException
    {
        Minecraft minecraft = new Minecraft();
        TextureManager textures = minecraft.m_91097_();
        ResourceLocation defaultIcon = new ResourceLocation("textures/misc/unknown_pack.png");
        // Registered beforehand so it is part of registered and must survive leaving the screen.
        textures.register(defaultIcon, new DynamicTexture(NativeImage.read(new ByteArrayInputStream(new byte[1]))));
        int registered = textures.getTextureCount();
        PackSelectionScreen screen = new PackSelectionScreen(packs, Component.literal("Packs"));
        minecraft.setScreen(screen);
        // Opening the screen registers one icon texture; reload must not register it a second
        // time.
        assertEquals(registered + 1, textures.getTextureCount());
        screen.reload();
        assertEquals(registered + 1, textures.getTextureCount());
        // Screen is abstract, hence the empty subclass; leaving the pack screen must drop its icon
        // but keep the default one.
        minecraft.setScreen(new Screen(Component.literal("Other"))
        {
        });
        assertEquals(registered, textures.getTextureCount());
        assertNotNull(textures.getTexture(defaultIcon));
        minecraft.setScreen(null);
        minecraft.destroy();
    }

    @Test
    void withTheSwitchesOffTheImageTheStreamAndTheIconsStay() throws Exception
    {
        // These static switches are shared by every test in the JVM, so the finally block turns
        // them all back on.
        MoscoviumConfig.enableTextureReloadFixes = false;
        MoscoviumConfig.enableSoundStreamLeakFix = false;
        MoscoviumConfig.enablePackIconRelease = false;
        Minecraft minecraft = new Minecraft();
        try (FilePackResources logoPack = new FilePackResources("logo", logo); FilePackResources soundPack = new FilePackResources("sounds", sounds))
        {
            int images = NativeImage.openCount();
            resetBeforeLoadThenClose(new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of(logoPack)));
            // With the switch off, both images of the reset texture stay open.
            TestGame.await(() -> NativeImage.openCount() == images + 2);

            SoundBufferLibrary library = new SoundBufferLibrary(new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of(soundPack)));
            assertThrows(CompletionException.class, () -> library.getStream(BAD_SOUND, false).join());
            // False: the failed stream's input still holds the zip.
            assertFalse(((ManagedZipAccess) soundPack).moscovium$trimIfIdle(0L, true));

            int registered = minecraft.m_91097_().getTextureCount();
            minecraft.setScreen(new PackSelectionScreen(packs, Component.literal("Packs")));
            minecraft.setScreen(null);
            // The icon stays registered after the screen is left.
            assertEquals(registered + 1, minecraft.m_91097_().getTextureCount());
        }
        finally
        {
            MoscoviumConfig.enableTextureReloadFixes = true;
            MoscoviumConfig.enableSoundStreamLeakFix = true;
            MoscoviumConfig.enablePackIconRelease = true;
            minecraft.destroy();
        }
    }
}
