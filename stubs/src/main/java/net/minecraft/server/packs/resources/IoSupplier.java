package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the game's IoSupplier: opens something on demand.
 */
@FunctionalInterface
public interface IoSupplier<T>
{
    /**
     * create: reads the entry straight from the zip.
     */
    static IoSupplier<InputStream> m_247178_(ZipFile zipFile, ZipEntry zipEntry)
    {
        return () -> zipFile.getInputStream(zipEntry);
    }

    T get() throws IOException;
}
