/*
 * Gives all test classes one shared setup: load writes a config with short zip timeouts and loads
 * the mods once per JVM, zip builds pack files, and await polls a condition for about 10 s.
 */
package cn.renralia.moscovium;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraftforge.fml.ModLoader;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Loads the mod as the game does, once per test JVM, with short timeouts in its config file.
 */
public final class TestGame
{
    private static boolean loaded;

    private TestGame()
    {
    }

    public static synchronized void load() throws IOException
    {
        // The flag is static and load synchronized, so every test class may call it and only the
        // first loads the mods.
        if (!loaded)
        {
            Path config = Path.of("config", "moscovium-common.toml");
            Files.createDirectories(config.getParent());
            // Written before loadMods so the mod reads these short timeouts; the keys left out are
            // added by the mod when it writes the file.
            Files.writeString(config, "zipIdleTimeoutMs = 1000\nzipSweepIntervalMs = 1000\nzipPostReloadCloseDelayMs = 500\n");
            ModLoader.loadMods();
            loaded = true;
        }
    }

    /**
     * Writes a zip of the given entries: name, content, name, content...
     */
    public static File zip(Path dir, String name, String... entries) throws IOException
    {
        File file = dir.resolve(name).toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
        {
            // An odd count fails at entries[i + 1]; an existing file of the same name is
            // overwritten.
            for (int i = 0; i < entries.length; i += 2)
            {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException
    {
        // 100 checks 100 ms apart; the check comes first, so a condition already true returns
        // without sleeping.
        for (int i = 0; i < 100; i++)
        {
            if (condition.getAsBoolean())
            {
                return;
            }
            Thread.sleep(100);
        }
        fail("condition not met in 10 s");
    }
}
