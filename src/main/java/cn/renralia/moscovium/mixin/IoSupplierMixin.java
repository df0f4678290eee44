/*
 * Replaces IoSupplier's static factory m_247178_, so every supplier built from a ZipFile and
 * ZipEntry is produced by ZipAccessRegistry.createZipEntrySupplier instead of the original body.
 */
package cn.renralia.moscovium.mixin;

import cn.renralia.moscovium.zip.ZipAccessRegistry;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.resources.IoSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(IoSupplier.class)
public interface IoSupplierMixin
{
    @Overwrite
    static IoSupplier<InputStream> m_247178_(final ZipFile zipFile, final ZipEntry zipEntry)
    {
        return ZipAccessRegistry.createZipEntrySupplier(zipFile, zipEntry);
    }
}
