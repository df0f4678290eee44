/*
 * Checks the idle closing the mod gives FilePackResources through ManagedZipAccess: a zip with no
 * open stream is closed by the sweep, by the end of a reload or by trimIfIdle, reopened by the
 * next read, and kept open while any stream is. Reads after a reopen fail with the mod's messages
 * when the entry or file is gone, and closing a pack lowers the registry counts. Timings rest on
 * the 1000 ms idle and sweep and 500 ms post-reload values TestGame writes.
 */
package cn.renralia.moscovium.zip;

import cn.renralia.moscovium.MoscoviumConfig;
import cn.renralia.moscovium.TestGame;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Unit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZipAccessTest
{
    @TempDir
    static Path dir;

    @BeforeAll
    static void load() throws IOException
    {
        TestGame.load();
    }

    private static FilePackResources pack(String name, String... entries) throws IOException
    {
        // The zip file is named after the pack, so each test's name gives it its own file.
        return new FilePackResources(name, TestGame.zip(dir, name, entries));
    }

    private static String read(FilePackResources pack, String path) throws IOException
    {
        try (InputStream in = pack.getRootResource(path).get())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static ManagedZipAccess access(FilePackResources pack)
    {
        return (ManagedZipAccess) pack;
    }

    @Test
    void idleZipIsClosedBySweepAndReopenedByTheNextRead() throws Exception
    {
        try (FilePackResources pack = pack("idle.zip", "a.txt", "alpha", "deep/er/b.txt", "beta"))
        {
            assertEquals("alpha", read(pack, "a.txt"));
            // Once the stream closes the zip is idle, and a sweep closes it within about one idle
            // timeout plus one sweep interval.
            TestGame.await(() -> !access(pack).moscovium$hasOpenZip());
            // A nested entry read after the close must reopen the zip.
            assertEquals("beta", read(pack, "deep/er/b.txt"));
            assertTrue(access(pack).moscovium$hasOpenZip());
        }
    }

    @Test
    void zipWithAnOpenStreamStaysOpenUntilTheStreamCloses() throws Exception
    {
        try (FilePackResources pack = pack("held.zip", "a.txt", "alpha"))
        {
            InputStream held = pack.getRootResource("a.txt").get();
            // 2.5 s passes the 1 s idle timeout and at least one 1 s sweep, so only the open
            // stream can be keeping the zip.
            Thread.sleep(2500);
            assertTrue(access(pack).moscovium$hasOpenZip());
            held.close();
            TestGame.await(() -> !access(pack).moscovium$hasOpenZip());
        }
    }

    @Test
    void reloadEndTrimsIdleZipsWithoutASweep() throws Exception
    {
        // A ten-minute timeout keeps sweeps out, so only the reload's end can close the zip.
        MoscoviumConfig.zipIdleTimeoutMs = 600000;
        try (ReloadableResourceManager resources = new ReloadableResourceManager(PackType.SERVER_DATA))
        {
            FilePackResources pack = pack("reload.zip", "data/demo/a.json", "{}");
            read(pack, "data/demo/a.json");
            // Direct executors run the whole reload on this thread; the trim then comes after the
            // 500 ms post-reload delay.
            resources.createReload(Runnable::run, Runnable::run, CompletableFuture.completedFuture(Unit.INSTANCE), List.of(pack))
                    .m_7237_().get(5, TimeUnit.SECONDS);
            TestGame.await(() -> !access(pack).moscovium$hasOpenZip());
        }
        finally
        {
            MoscoviumConfig.zipIdleTimeoutMs = 1000;
        }
    }

    @Test
    void withIdleCloseOffZipsStayOpen() throws Exception
    {
        MoscoviumConfig.enableZipIdleClose = false;
        try (FilePackResources pack = pack("vanilla.zip", "a.txt", "alpha"))
        {
            read(pack, "a.txt");
            // Asks for a post-reload trim directly; with the switch off, neither it nor any sweep
            // within 2.5 s may close the zip.
            ZipAccessRegistry.schedulePostReloadTrim();
            Thread.sleep(2500);
            assertTrue(access(pack).moscovium$hasOpenZip());
        }
        finally
        {
            MoscoviumConfig.enableZipIdleClose = true;
        }
    }

    @Test
    void readsOfAReopenedZipFailWhenTheEntryOrTheZipIsGone() throws IOException
    {
        File file = TestGame.zip(dir, "gone.zip", "a.txt", "alpha", "b.txt", "beta");
        try (FilePackResources pack = new FilePackResources("gone", file))
        {
            // Both suppliers are taken while the zip is open and open it again on get.
            IoSupplier<InputStream> a = pack.getRootResource("a.txt");
            IoSupplier<InputStream> b = pack.getRootResource("b.txt");
            assertTrue(access(pack).moscovium$trimIfIdle(0L, true));
            // Overwrites the same file without a.txt.
            TestGame.zip(dir, "gone.zip", "b.txt", "beta");
            assertTrue(assertThrows(IOException.class, a::get).getMessage().startsWith("Missing zip entry 'a.txt'"));
            // The failed read reopened the zip, so there is something to trim again.
            assertTrue(access(pack).moscovium$trimIfIdle(0L, true));
            Files.delete(file.toPath());
            assertTrue(assertThrows(IOException.class, b::get).getMessage().startsWith("Pack zip file could not be opened"));
        }
    }

    @Test
    void aStreamClosedTwiceCountsOnce() throws IOException
    {
        try (FilePackResources pack = pack("twice.zip", "a.txt", "alpha"))
        {
            InputStream first = pack.getRootResource("a.txt").get();
            InputStream second = pack.getRootResource("a.txt").get();
            first.close();
            first.close();
            // A second close of first must not lower the count again; if it did, the count would
            // reach zero while second is open and this trim would succeed.
            assertFalse(access(pack).moscovium$trimIfIdle(0L, true));
            second.close();
            assertTrue(access(pack).moscovium$trimIfIdle(0L, true));
        }
    }

    @Test
    void closingAPackUnregistersAndUntracksIt() throws IOException
    {
        FilePackResources pack = pack("closed.zip", "a.txt", "alpha");
        try (InputStream held = pack.getRootResource("a.txt").get())
        {
            int open = ZipAccessRegistry.getOpenZipCount();
            int tracked = ZipAccessRegistry.getTrackedCount();
            // The held stream is still open, yet closing the pack lowers both counts by one.
            pack.close();
            assertEquals(open - 1, ZipAccessRegistry.getOpenZipCount());
            assertEquals(tracked - 1, ZipAccessRegistry.getTrackedCount());
        }
    }
}
