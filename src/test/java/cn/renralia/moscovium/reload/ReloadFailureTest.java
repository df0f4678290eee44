/*
 * Runs client resource reloads on new Minecraft instances with good, broken-font and logo-less
 * packs, counting open sprite contents and glyph providers to see that a failed reload closes what
 * it prepared and ends instead of hanging, while a good one keeps its work. It also builds a
 * SimpleReloadInstance by hand to check the preparation barrier after a listener fails, relying on
 * two cleaners registered once in load.
 */
package cn.renralia.moscovium.reload;

import cn.renralia.moscovium.MoscoviumConfig;
import cn.renralia.moscovium.TestGame;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.providers.BitmapProvider;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.util.Unit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReloadFailureTest
{
    /**
     * Everything the recording cleaner received, kept across all tests of the class, so checks
     * look for specific objects.
     */
    private static final List<Object> CLEANED = new CopyOnWriteArrayList<>();
    private static final String FONT = "assets/minecraft/font/default.json";

    @TempDir
    static Path dir;
    private static File good;
    private static File brokenFont;
    private static File noLogo;

    @BeforeAll
    static void load() throws IOException
    {
        TestGame.load();
        // Throws only for the string "thrower", which only aCleanerThatThrowsDoesNotStopTheNext
        // passes.
        ReloadArtifactCleaner.registerCleaner(artifact ->
        {
            if ("thrower".equals(artifact))
            {
                throw new IllegalStateException("cleaner failed");
            }
        });
        ReloadArtifactCleaner.registerCleaner(CLEANED::add);
        good = TestGame.zip(dir, "good.zip", "assets/minecraft/textures/gui/title/minecraft.png", "logo",
                "assets/minecraft/textures/block/stone.png", "stone", FONT, "{\"providers\":[{\"type\":\"space\"}]}");
        // The font JSON ends right after its opening bracket, so parsing hits the end of input;
        // the test looks for EOFException in the failure.
        brokenFont = TestGame.zip(dir, "broken.zip", FONT, "{\"providers\": [");
        // Has a texture but no title logo, so the preloaded logo texture finds nothing.
        noLogo = TestGame.zip(dir, "nologo.zip", "assets/minecraft/textures/block/dirt.png", "dirt");
    }

    private static CompletableFuture<?> reload(Minecraft minecraft, File... zips)
    {
        List<PackResources> packs = new ArrayList<>();
        for (File zip : zips)
        {
            packs.add(new FilePackResources(zip.getName(), zip));
        }
        // Tests wait on the returned future, which fails with the reload's error.
        return minecraft.reloadResourcePacks(packs).m_7237_();
    }

    @Test
    void brokenFontEndsTheReloadAndClosesThePreparedSprites() throws Exception
    {
        Minecraft minecraft = new Minecraft();
        int sprites = SpriteContents.openCount();
        CompletableFuture<?> done = reload(minecraft, good, brokenFont);
        // The reload has to end with the font's error within 5 s rather than hang.
        assertTrue(assertThrows(ExecutionException.class, () -> done.get(5, TimeUnit.SECONDS)).getMessage().contains("EOFException"));
        // The font fails first; the model manager reaches the barrier after that.
        Thread.sleep(500);
        // Sprites prepared from the good pack before the failure must all be closed again.
        TestGame.await(() -> SpriteContents.openCount() == sprites);
        minecraft.destroy();
    }

    @Test
    void missingPreloadedTextureEndsTheReload() throws Exception
    {
        Minecraft minecraft = new Minecraft();
        int sprites = SpriteContents.openCount();
        CompletableFuture<?> done = reload(minecraft, noLogo);
        // The failure names the missing file; with enableTextureReloadFixes off the same reload
        // never ends, as shown below.
        assertTrue(assertThrows(ExecutionException.class, () -> done.get(5, TimeUnit.SECONDS)).getMessage().contains("minecraft.png"));
        TestGame.await(() -> SpriteContents.openCount() == sprites);
        minecraft.destroy();
    }

    @Test
    void goodPacksReloadWellAndKeepWhatTheyPrepared() throws Exception
    {
        Minecraft minecraft = new Minecraft();
        int sprites = SpriteContents.openCount();
        int glyphs = BitmapProvider.openCount();
        reload(minecraft, good).get(5, TimeUnit.SECONDS);
        // Gives any late cleanup time to run, so a wrong close of the kept objects would show in
        // the counts.
        Thread.sleep(300);
        assertEquals(sprites + 2, SpriteContents.openCount());
        assertEquals(glyphs + 1, BitmapProvider.openCount());
        minecraft.destroy();
    }

    @Test
    void withTheSwitchesOffAFailedReloadLeaksOrHangs() throws Exception
    {
        int sprites = SpriteContents.openCount();
        try
        {
            MoscoviumConfig.enableReloadFailureCleanup = false;
            Minecraft minecraft = new Minecraft();
            assertThrows(ExecutionException.class, () -> reload(minecraft, good, brokenFont).get(5, TimeUnit.SECONDS));
            Thread.sleep(300);
            // With cleanup off, sprites prepared before the failure stay open.
            assertTrue(SpriteContents.openCount() > sprites);
            minecraft.destroy();
            MoscoviumConfig.enableReloadFailureCleanup = true;
            MoscoviumConfig.enableTextureReloadFixes = false;
            Minecraft other = new Minecraft();
            // With enableTextureReloadFixes off, the logo-less reload is still pending after 2 s.
            assertThrows(TimeoutException.class, () -> reload(other, noLogo).get(2, TimeUnit.SECONDS));
            other.destroy();
        }
        finally
        {
            MoscoviumConfig.enableReloadFailureCleanup = true;
            MoscoviumConfig.enableTextureReloadFixes = true;
        }
    }

    @Test
    void afterAFailureTheBarrierCleansEachArtifactOnceAndCancelsWhatIsLeft() throws Exception
    {
        Object early = new Object();
        Object late = new Object();
        CompletableFuture<Void> failing = new CompletableFuture<>();
        CompletableFuture<Void> hung = new CompletableFuture<>();
        AtomicReference<PreparableReloadListener.PreparationBarrier> lateBarrier = new AtomicReference<>();
        // The first listener passes early to the barrier, the second fails, the third keeps its
        // barrier and never finishes on its own.
        List<PreparableReloadListener> listeners = List.of(
                (barrier, manager, preparations, reload, background, game) -> barrier.m_6769_(early).thenAccept(ready -> { }),
                (barrier, manager, preparations, reload, background, game) -> failing,
                (barrier, manager, preparations, reload, background, game) ->
                {
                    lateBarrier.set(barrier);
                    return hung;
                });
        // Runnable::run executors run every step on this thread, so completing failing below
        // drives the whole failure path before the assertions.
        ReloadInstance instance = SimpleReloadInstance.of(new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of()), listeners,
                Runnable::run, Runnable::run, CompletableFuture.completedFuture(Unit.INSTANCE));
        failing.completeExceptionally(new IllegalStateException("listener failed"));
        assertThrows(ExecutionException.class, () -> instance.m_7237_().get(5, TimeUnit.SECONDS));
        // The failure must cancel a listener that would otherwise wait forever.
        assertTrue(hung.isCancelled());

        // A barrier reached after the failure fails at once and hands late to the cleaners.
        assertTrue(lateBarrier.get().m_6769_(late).isCompletedExceptionally());
        // Exactly once each: early was handed over before the failure and must not be cleaned
        // again when it happens.
        assertEquals(1, CLEANED.stream().filter(artifact -> artifact == early).count());
        assertEquals(1, CLEANED.stream().filter(artifact -> artifact == late).count());
    }

    @Test
    void aCleanerThatThrowsDoesNotStopTheNext()
    {
        ReloadArtifactCleaner.cleanup("thrower");
        // The throwing cleaner raised for this value, yet the recording one still received it and
        // cleanup itself did not throw.
        assertTrue(CLEANED.contains("thrower"));
    }
}
