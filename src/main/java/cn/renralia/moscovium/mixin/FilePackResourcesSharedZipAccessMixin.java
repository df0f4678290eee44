/*
 * Wraps the target class's zip getter (method_52426) and its close so that every ZipFile it hands
 * out is registered with ZipAccessRegistry, and the object itself is tracked there. Entry streams
 * opened through moscovium$openEntryStream are counted, and each TrackedZipInputStream reports
 * back through moscovium$onStreamClosed. moscovium$trimIfIdle can then close the zip once no
 * streams are active. All shared state is read and written under moscovium$lock, so acquiring,
 * opening, trimming and closing never interleave.
 */
package cn.renralia.moscovium.mixin;

import cn.renralia.moscovium.zip.ManagedZipAccess;
import cn.renralia.moscovium.zip.TrackedZipInputStream;
import cn.renralia.moscovium.zip.ZipAccessRegistry;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(targets = "net.minecraft.class_3258$class_8616")
public abstract class FilePackResourcesSharedZipAccessMixin implements ManagedZipAccess {
    @Shadow @Final File field_45042;
    @Shadow @Nullable private ZipFile field_45043;

    /**
     * Guards the tracked zip, stream count, activity time and registration flag; Java monitors are
     * reentrant, so nested entry from moscovium$openEntryStream into the wrapped getter cannot
     * deadlock.
     */
    @Unique private final Object moscovium$lock = new Object();
    /**
     * Kept apart from field_45043 because the target class may replace or null that field without
     * passing through these wrappers.
     */
    @Unique @Nullable private ZipFile moscovium$trackedZip;
    /**
     * Streams handed out but not yet reported closed; trimming is refused while this is above
     * zero.
     */
    @Unique private int moscovium$activeStreams;
    @Unique private long moscovium$lastActivityNanos;
    /**
     * Ensures ZipAccessRegistry.track runs once per open period; close resets it so a later
     * acquire tracks the object again.
     */
    @Unique private boolean moscovium$registered;

    @Shadow @Nullable protected abstract ZipFile method_52426();

    @WrapMethod(method = "method_52426")
    @Nullable
    private ZipFile moscovium$wrapGetOrCreateZipFile(Operation<ZipFile> original) {
        // Holding the lock across the original call makes creation and registration one step as
        // seen by trim and close.
        synchronized (moscovium$lock) {
            ZipFile result = original.call();
            if (result != null) {
                moscovium$onZipFileAcquiredLocked(result);
            }
            return result;
        }
    }

    /**
     * Runs with the lock held after each non-null result. If the getter returns a different
     * ZipFile than last time, for example after a trim cleared the field, the old registration is
     * swapped for the new one.
     */
    @Unique
    private void moscovium$onZipFileAcquiredLocked(ZipFile acquired) {
        ZipFile previousTracked = moscovium$trackedZip;
        if (previousTracked != acquired) {
            if (previousTracked != null) {
                ZipAccessRegistry.unregisterOpenZip(previousTracked);
            }
            moscovium$trackedZip = acquired;
            ZipAccessRegistry.registerOpenZip(acquired, this);
        }

        // A different zip still sitting in the field is registered as well, so the registry knows
        // every zip this object may hold.
        ZipFile fieldZip = field_45043;
        if (fieldZip != null && fieldZip != acquired) {
            ZipAccessRegistry.registerOpenZip(fieldZip, this);
        }

        if (!moscovium$registered) {
            moscovium$registered = true;
            ZipAccessRegistry.track(this);
        }
        moscovium$lastActivityNanos = System.nanoTime();
    }

    /**
     * Unregisters and resets before the original close, then in finally deregisters any zip the
     * original left in the field and untracks the object, even if the original close throws.
     */
    @WrapMethod(method = "close")
    private void moscovium$wrapClose(Operation<Void> original) {
        synchronized (moscovium$lock) {
            ZipFile current = field_45043;
            ZipFile tracked = moscovium$trackedZip;
            if (current != null) {
                ZipAccessRegistry.unregisterOpenZip(current);
            }
            if (tracked != null && tracked != current) {
                ZipAccessRegistry.unregisterOpenZip(tracked);
            }
            moscovium$trackedZip = null;
            moscovium$activeStreams = 0;
            moscovium$registered = false;

            try {
                original.call();
            } finally {
                ZipFile remaining = field_45043;
                if (remaining != null && remaining != current && remaining != tracked) {
                    ZipAccessRegistry.unregisterOpenZip(remaining);
                }
                ZipAccessRegistry.untrack(this);
            }
        }
    }

    @Override
    public InputStream moscovium$openEntryStream(String entryName) throws IOException {
        TrackedZipInputStream tracked;
        synchronized (moscovium$lock) {
            // Goes through the wrapper above, so the zip is registered before any entry is read.
            ZipFile current = method_52426();
            if (current == null) {
                throw new IOException("Pack zip file could not be opened: " + field_45042);
            }

            ZipEntry entry = current.getEntry(entryName);
            if (entry == null) {
                throw new IOException("Missing zip entry '" + entryName + "' in " + field_45042);
            }

            InputStream rawStream = current.getInputStream(entry);
            if (rawStream == null) {
                throw new IOException("Null input stream for zip entry '" + entryName + "' in " + field_45042);
            }

            // If building the wrapper fails, the raw stream is closed and the count is left
            // unchanged.
            try {
                tracked = new TrackedZipInputStream(rawStream, this, current);
            } catch (Throwable t) {
                IOUtils.closeQuietly(rawStream);
                throw t;
            }

            moscovium$activeStreams++;
            moscovium$lastActivityNanos = System.nanoTime();
        }
        return tracked;
    }

    @Override
    public void moscovium$onStreamClosed(ZipFile sourceZip) {
        synchronized (moscovium$lock) {
            // Streams from a zip already trimmed or closed are ignored, since close resets the
            // count to zero; the count never goes below zero.
            if (sourceZip != null && (sourceZip == field_45043 || sourceZip == moscovium$trackedZip)) {
                if (moscovium$activeStreams > 0) {
                    moscovium$activeStreams--;
                    moscovium$lastActivityNanos = System.nanoTime();
                }
            }
        }
    }

    @Override
    public boolean moscovium$trimIfIdle(long idleThresholdNanos, boolean forceWhenZeroActive) {
        synchronized (moscovium$lock) {
            ZipFile current = field_45043;
            if (current == null || moscovium$activeStreams > 0) {
                return false;
            }
            if (!forceWhenZeroActive) {
                long elapsed = System.nanoTime() - moscovium$lastActivityNanos;
                if (elapsed < idleThresholdNanos) {
                    return false;
                }
            }

            ZipAccessRegistry.unregisterOpenZip(current);
            if (moscovium$trackedZip != null && moscovium$trackedZip != current) {
                ZipAccessRegistry.unregisterOpenZip(moscovium$trackedZip);
            }
            moscovium$trackedZip = null;
            // Cleared before closing, so moscovium$hasOpenZip reports false at once.
            field_45043 = null;
            IOUtils.closeQuietly(current);
            return true;
        }
    }

    @Override
    public boolean moscovium$hasOpenZip() {
        synchronized (moscovium$lock) {
            return field_45043 != null;
        }
    }
}
