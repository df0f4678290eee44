/*
 * Loads the mod once in this JVM through TestGame, then checks what loading changed: the pack and
 * screen classes gain the mod's interfaces, a server stop and a game shutdown close idle zips and
 * end the cleaner thread, an edited config file is baked and corrected while the game runs, and an
 * event for another spec is ignored. Two tests start a new server or client JVM in a temp folder
 * with its own config and assert on that JVM's console output.
 */
package cn.renralia.moscovium;

import cn.renralia.moscovium.client.PackIconReleasable;
import cn.renralia.moscovium.reload.ReloadArtifactCleaner;
import cn.renralia.moscovium.zip.ManagedZipAccess;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoadingTest
{
    /**
     * Every key the mod's config file must hold; the server test splits this on single spaces and
     * looks for each key in the file written back.
     */
    private static final String SETTINGS = "enableZipIdleClose zipPostReloadCloseDelayMs zipIdleTimeoutMs zipSweepIntervalMs "
            + "enableReloadFailureCleanup enableTextureReloadFixes enableSoundStreamLeakFix enablePackIconRelease debugLogging";

    @TempDir
    static Path dir;

    @BeforeAll
    static void load() throws IOException
    {
        TestGame.load();
    }

    @Test
    void clientLoadingAppliesTheMixinsAndRegistersTheCleaner()
    {
        // 1000 is the value TestGame wrote before loading, so this shows the file was read.
        assertEquals(1000, MoscoviumConfig.zipIdleTimeoutMs);
        // The other tests cast FilePackResources to ManagedZipAccess, which works only once
        // loading has made the class implement it.
        assertTrue(ManagedZipAccess.class.isAssignableFrom(FilePackResources.class));
        assertTrue(PackIconReleasable.class.isAssignableFrom(PackSelectionScreen.class));
        // Building the contents raises the open count by one; cleaning preparations whose sprite
        // holds them has to close them, bringing the count back to the value taken here.
        int open = SpriteContents.openCount();
        SpriteContents contents = new SpriteContents(new ResourceLocation("test"), new byte[1]);
        ReloadArtifactCleaner.cleanup(new SpriteLoader.Preparations(new TextureAtlasSprite(contents), Map.of(), null));
        assertEquals(open, SpriteContents.openCount());
    }

    @Test
    void serverStopTrimsOnTheClientAndShutdownClosesEveryZip() throws Exception
    {
        try (FilePackResources pack = new FilePackResources("stop", TestGame.zip(dir, "stop.zip", "a.txt", "alpha")))
        {
            // Ten minutes keeps the periodic sweep from closing the zip, so only the server stop
            // event can explain the trim awaited below.
            MoscoviumConfig.zipIdleTimeoutMs = 600000;
            pack.getRootResource("a.txt").get().close();
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
            assertTrue(cleanerRunning());
            TestGame.await(() -> !((ManagedZipAccess) pack).moscovium$hasOpenZip());

            pack.getRootResource("a.txt").get().close();
            // Shutdown closes the reopened zip before post returns, so this is checked at once;
            // the cleaner thread only has to end within the wait.
            MinecraftForge.EVENT_BUS.post(new GameShuttingDownEvent());
            assertFalse(((ManagedZipAccess) pack).moscovium$hasOpenZip());
            TestGame.await(() -> !cleanerRunning());
        }
        finally
        {
            MoscoviumConfig.zipIdleTimeoutMs = 1000;
        }
    }

    private static boolean cleanerRunning()
    {
        // Looks for the cleaner by thread name among live threads, so a thread that has ended no
        // longer counts.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("moscovium-zip-cleaner"));
    }

    @Test
    void reloadingBakesAnEditAndPutsAnOutOfRangeValueBack() throws Exception
    {
        Path file = Path.of("config", "moscovium-common.toml");
        String original = Files.readString(file);
        try
        {
            // Same length, written in place, so that the file is never seen empty.
            rewrite(file, original.replace("debugLogging = false", "debugLogging = true ").replace("zipSweepIntervalMs = 1000", "zipSweepIntervalMs = 5   "));
            TestGame.await(() -> MoscoviumConfig.debugLogging && MoscoviumConfig.zipSweepIntervalMs == 10000);
        }
        finally
        {
            // Writing the original back must bake false and 1000 again, or later tests would run
            // with a 10 s sweep and debug logging.
            rewrite(file, original);
            TestGame.await(() -> !MoscoviumConfig.debugLogging && MoscoviumConfig.zipSweepIntervalMs == 1000);
        }
    }

    private static void rewrite(Path file, String content) throws IOException
    {
        // WRITE without TRUNCATE_EXISTING overwrites from the start instead of emptying the file
        // first; truncate then cuts any old tail beyond the new length.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE))
        {
            channel.write(ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8)));
            channel.truncate(content.length());
        }
    }

    @Test
    void anEventForAnotherSpecChangesNothing()
    {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.define("debugLogging", false);
        ForgeConfigSpec other = builder.build();
        CommentedConfig values = CommentedConfig.inMemory();
        // correct fills the empty config with the spec's default false and setConfig attaches it,
        // so the event carries a loaded config of another spec with a debugLogging key.
        other.correct(values);
        other.setConfig(values);
        // Set opposite to the other spec's value, so any bake from that event would show.
        MoscoviumConfig.debugLogging = true;
        try
        {
            MoscoviumConfig.onModConfigEvent(new ModConfigEvent.Loading(new ModConfig(ModConfig.Type.COMMON, other, "other")));
            assertTrue(MoscoviumConfig.debugLogging);
        }
        finally
        {
            MoscoviumConfig.debugLogging = false;
        }
    }

    @Test
    void serverStartLoadsTheModAloneWithItsConfig() throws Exception
    {
        Files.createDirectories(dir.resolve("server/config"));
        Path config = dir.resolve("server/config/moscovium-common.toml");
        // Only two keys, and zipIdleTimeoutMs out of range: the output must show 15000 for it, and
        // the file written back must gain every other key with its comments.
        Files.writeString(config, "zipIdleTimeoutMs = 5\ndebugLogging = true\n");
        File pack = TestGame.zip(dir, "data.zip", "data/demo/recipes/a.json", "{}", "data/demo/tags/b.json", "{}");
        // -verbose:class makes the JVM print every class it loads, so the missing
        // ClientReloadArtifactCleaner line shows that class was never loaded on the dedicated
        // server.
        String out = start(dir.resolve("server"), "-verbose:class", "net.minecraft.server.Main", pack.getPath());
        assertTrue(out.contains("Env=SERVER") && out.contains("Loaded mod moscovium (cn.renralia.moscovium.Moscovium) on DEDICATED_SERVER"), out);
        assertTrue(out.contains("zipIdleTimeoutMs=15000") && out.contains("debugLogging=true"), out);
        // Two entries of "{}" give 2 files and 4 bytes, read while exactly this one zip is open;
        // after the stop none is.
        assertTrue(out.contains("[Server] read every file: 2 files, 4 bytes | zips open=1"), out);
        assertTrue(out.contains("[Server] server stopped: ServerStoppedEvent posted | zips open=0"), out);
        assertFalse(out.contains("ClientReloadArtifactCleaner"), out);
        String written = Files.readString(config);
        for (String setting : SETTINGS.split(" "))
        {
            assertTrue(written.contains(setting + " = "), written);
        }
        assertTrue(written.contains("# Close opened audio InputStreams if sound stream initialization fails."), written);
    }

    @Test
    void clientStartPlaysASessionWithEveryMixinApplied() throws Exception
    {
        Files.createDirectories(dir.resolve("client/config"));
        Files.writeString(dir.resolve("client/config/moscovium-common.toml"),
                "zipIdleTimeoutMs = 1000\nzipSweepIntervalMs = 1000\nzipPostReloadCloseDelayMs = 500\n");
        File pack = TestGame.zip(dir, "client.zip", "pack.png", "icon", "assets/minecraft/textures/gui/title/minecraft.png", "logo",
                "assets/minecraft/textures/block/stone.png", "stone", "assets/minecraft/font/default.json", "{\"providers\":[{\"type\":\"space\"}]}",
                "assets/minecraft/sounds/a.ogg", "OggS", "assets/minecraft/sounds/b.ogg", "RIFF");
        String out = start(dir.resolve("client"), "-Dunused", "net.minecraft.client.main.Main", pack.getPath());
        assertTrue(out.contains("Env=CLIENT") && out.contains("on CLIENT"), out);
        // The pack supplies two textures and one space font; after the first reload 2 sprite
        // contents and 1 glyph provider stay open.
        assertTrue(out.contains("[Client] first resource reload: reload ended well; sprite contents open=2, glyph providers open=1"), out);
        assertTrue(out.contains("[Client] game shut down: GameShuttingDownEvent posted, moscovium-zip-cleaner running: false | zips open=0 tracked=0"), out);
        // (?s) lets the dot match line breaks, so the whole output is scanned for warnings, errors
        // or a failed mixin.
        assertFalse(out.matches("(?s).*(/WARN\\]|/ERROR\\]|Mixin failed).*"), out);
    }

    private static String start(Path workingDirectory, String jvmOption, String main, String pack) throws Exception
    {
        String agent = new File(loader.Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // The child uses this JVM's java binary and class path with loader.Agent's location as
        // java agent, and runs in the given folder so its relative config path resolves there.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-javaagent:" + agent, jvmOption,
                "-cp", System.getProperty("java.class.path"), main, pack)
                .directory(workingDirectory.toFile()).redirectErrorStream(true).start();
        // Output is read to its end before waiting, so the child never blocks on a full pipe;
        // waitFor then bounds the rest at 60 s.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), out);
        return out;
    }
}
