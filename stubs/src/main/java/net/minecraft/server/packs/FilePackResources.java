package net.minecraft.server.packs;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

import org.slf4j.Logger;

/**
 * Stand-in for the game's FilePackResources: a pack read from a zip file, which is opened on first
 * use and stays open until the pack is closed.
 */
public class FilePackResources implements PackResources
{
    private static final Logger LOGGER = LogUtils.getLogger();
    private final String name;
    private final File f_243750_;
    @Nullable
    private ZipFile f_10233_;
    private boolean failedToLoad;

    public FilePackResources(String name, File file)
    {
        this.name = name;
        this.f_243750_ = file;
    }

    /**
     * getOrCreateZipFile
     */
    @Nullable
    private ZipFile m_10247_()
    {
        if (this.failedToLoad)
        {
            return null;
        }
        if (this.f_10233_ == null)
        {
            try
            {
                this.f_10233_ = new ZipFile(this.f_243750_);
            }
            catch (IOException e)
            {
                LOGGER.error("Failed to open pack {}", this.f_243750_, e);
                this.failedToLoad = true;
                return null;
            }
        }
        return this.f_10233_;
    }

    @Override
    @Nullable
    public IoSupplier<InputStream> getRootResource(String... path)
    {
        return this.getResource(String.join("/", path));
    }

    @Override
    @Nullable
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location)
    {
        return this.getResource(type.getDirectory() + "/" + location.namespace() + "/" + location.path());
    }

    @Nullable
    private IoSupplier<InputStream> getResource(String path)
    {
        ZipFile zip = this.m_10247_();
        if (zip == null)
        {
            return null;
        }
        ZipEntry entry = zip.getEntry(path);
        return entry == null ? null : IoSupplier.m_247178_(zip, entry);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output)
    {
        ZipFile zip = this.m_10247_();
        if (zip == null)
        {
            return;
        }
        String namespaceRoot = type.getDirectory() + "/" + namespace + "/";
        // An empty path lists the whole namespace; the game's pack always appends a slash, so
        // there it lists nothing.
        String folder = path.isEmpty() ? namespaceRoot : namespaceRoot + path + "/";
        zip.stream().filter(entry -> !entry.isDirectory() && entry.getName().startsWith(folder)).forEach(entry ->
                output.accept(new ResourceLocation(namespace, entry.getName().substring(namespaceRoot.length())), IoSupplier.m_247178_(zip, entry)));
    }

    @Override
    public Set<String> getNamespaces(PackType type)
    {
        Set<String> namespaces = new TreeSet<>();
        ZipFile zip = this.m_10247_();
        if (zip != null)
        {
            // The game's pack also drops, with a warning, namespaces that are not all lower case.
            zip.stream().map(entry -> entry.getName().split("/")).filter(parts -> parts.length > 2 && parts[0].equals(type.getDirectory()))
                    .forEach(parts -> namespaces.add(parts[1]));
        }
        return namespaces;
    }

    @Override
    public String packId()
    {
        return this.name;
    }

    @Override
    public void close()
    {
        if (this.f_10233_ != null)
        {
            try
            {
                this.f_10233_.close();
            }
            catch (IOException e)
            {
                LOGGER.warn("Failed to close pack {}", this.f_243750_, e);
            }
            this.f_10233_ = null;
        }
    }
}
