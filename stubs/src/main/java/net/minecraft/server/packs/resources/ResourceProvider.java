package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for the game's ResourceProvider: finds a file of the packs by location.
 */
public interface ResourceProvider
{
    Optional<IoSupplier<InputStream>> getResource(ResourceLocation location);

    /**
     * open: the file's stream, or FileNotFoundException when no pack has it.
     */
    default InputStream m_215595_(ResourceLocation location) throws IOException
    {
        return this.getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString())).get();
    }
}
