/*
 * Adds use counting and idle closing to a zip-backed pack. Every ZipFile returned by the wrapped
 * getOrCreateZipFile is registered with ZipAccessRegistry, and the pack itself is tracked once per
 * open/close cycle. Entry streams from moscovium$openEntryStream are counted, and
 * moscovium$trimIfIdle closes f_10233_ only when that count is zero and the time threshold is met.
 * The tracked zip, stream count, activity time and registered flag are all read and written under
 * moscovium$lock. The pack's own close path clears this state and untracks the pack around the
 * original close.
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

import javax.annotation.Nullable;

import net.minecraft.server.packs.FilePackResources;

import org.apache.commons.io.IOUtils;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(FilePackResources.class)
public abstract class FilePackResourcesMixin implements ManagedZipAccess
{
    @Shadow
    @Final
    private File f_243750_;

    @Shadow
    @Nullable
    private ZipFile f_10233_;

    @Shadow
    @Nullable
    protected abstract ZipFile m_10247_();

    /**
     * A dedicated lock object: all state below, including the shadowed f_10233_ as written by this
     * mixin, is guarded by it.
     */
    @Unique
    private final Object moscovium$lock = new Object();
    /**
     * The ZipFile last registered with the registry by this pack. It can differ from f_10233_ if
     * that field was replaced.
     */
    @Nullable
    @Unique
    private ZipFile moscovium$trackedZip;
    /**
     * Streams handed out by moscovium$openEntryStream and not yet closed. It cannot drop below
     * zero, because moscovium$onStreamClosed decrements only while it is positive.
     */
    @Unique
    private int moscovium$activeStreams;
    /**
     * System.nanoTime of the last acquire, stream open or stream close. moscovium$trimIfIdle
     * compares it against the idle threshold.
     */
    @Unique
    private long moscovium$lastActivityNanos;
    /**
     * Ensures ZipAccessRegistry.track runs once per cycle; moscovium$wrapClose resets it so a
     * reopened pack is tracked again.
     */
    @Unique
    private boolean moscovium$registered;

    @WrapMethod(method = "getOrCreateZipFile")
    @Nullable
    private ZipFile moscovium$wrapGetOrCreateZipFile(final Operation<ZipFile> original)
    {
        synchronized (this.moscovium$lock)
        {
            // The original runs inside the lock, so a concurrent trim cannot null f_10233_ between
            // the zip being returned and it being recorded.
            final ZipFile result = original.call();
            if (result != null)
            {
                this.moscovium$onZipFileAcquiredLocked(result);
            }
            return result;
        }
    }

    @Unique
    private void moscovium$onZipFileAcquiredLocked(final ZipFile acquired)
    {
        final ZipFile previousTracked = this.moscovium$trackedZip;
        // Example: on the first call the previous value is null, so the zip is registered;
        // repeated calls returning the same instance only refresh the timestamp; after a trim the
        // tracked zip is null, so whatever is returned next is registered again.
        if (previousTracked != acquired)
        {
            if (previousTracked != null)
            {
                ZipAccessRegistry.unregisterOpenZip(previousTracked);
            }
            this.moscovium$trackedZip = acquired;
            ZipAccessRegistry.registerOpenZip(acquired, this);
        }
        // If the field holds a different instance from the one returned, that instance is
        // registered against this pack as well.
        final ZipFile fieldZip = this.f_10233_;
        if (fieldZip != null && fieldZip != acquired)
        {
            ZipAccessRegistry.registerOpenZip(fieldZip, this);
        }

        if (!this.moscovium$registered)
        {
            this.moscovium$registered = true;
            ZipAccessRegistry.track(this);
        }
        this.moscovium$lastActivityNanos = System.nanoTime();
    }

    @WrapMethod(method = "close")
    private void moscovium$wrapClose(final Operation<Void> original)
    {
        synchronized (this.moscovium$lock)
        {
            // Registry entries are removed and the counters reset before the original close runs.
            // Streams still open at that point find the count at zero when they close, so they
            // change nothing.
            final ZipFile current = this.f_10233_;
            final ZipFile tracked = this.moscovium$trackedZip;
            if (current != null)
            {
                ZipAccessRegistry.unregisterOpenZip(current);
            }
            if (tracked != null && tracked != current)
            {
                ZipAccessRegistry.unregisterOpenZip(tracked);
            }
            this.moscovium$trackedZip = null;
            this.moscovium$activeStreams = 0;
            this.moscovium$registered = false;

            try
            {
                original.call();
            }
            finally
            {
                // Runs even if the original close throws, so the pack is always untracked. Any
                // other ZipFile left in the field after the original call is unregistered too.
                final ZipFile remaining = this.f_10233_;
                if (remaining != null && remaining != current && remaining != tracked)
                {
                    ZipAccessRegistry.unregisterOpenZip(remaining);
                }
                ZipAccessRegistry.untrack(this);
            }
        }
    }

    @Override
    public InputStream moscovium$openEntryStream(final String entryName) throws IOException
    {
        synchronized (this.moscovium$lock)
        {
            // The zip is obtained and the stream counted under the same lock, so a trim cannot
            // close this zip between opening the entry and incrementing the count.
            final ZipFile current = this.m_10247_();
            if (current == null)
            {
                throw new IOException("Pack zip file could not be opened: " + this.f_243750_);
            }

            final ZipEntry entry = current.getEntry(entryName);
            if (entry == null)
            {
                throw new IOException("Missing zip entry '" + entryName + "' in " + this.f_243750_);
            }

            final InputStream rawStream = current.getInputStream(entry);
            if (rawStream == null)
            {
                throw new IOException("Null input stream for zip entry '" + entryName + "' in " + this.f_243750_);
            }

            try
            {
                // If wrapping throws, the count is left untouched and the raw stream is closed, so
                // the count matches only the streams actually returned.
                final TrackedZipInputStream tracked = new TrackedZipInputStream(rawStream, this, current);
                this.moscovium$activeStreams++;
                this.moscovium$lastActivityNanos = System.nanoTime();
                return tracked;
            }
            catch (final Throwable t)
            {
                IOUtils.closeQuietly(rawStream);
                throw t;
            }
        }
    }

    @Override
    public void moscovium$onStreamClosed(@Nullable final ZipFile sourceZip)
    {
        synchronized (this.moscovium$lock)
        {
            // Only streams whose source is the current field or the tracked zip decrement the
            // count; a stream from any other ZipFile leaves it unchanged.
            if (sourceZip != null && (sourceZip == this.f_10233_ || sourceZip == this.moscovium$trackedZip))
            {
                if (this.moscovium$activeStreams > 0)
                {
                    this.moscovium$activeStreams--;
                    this.moscovium$lastActivityNanos = System.nanoTime();
                }
            }
        }
    }

    @Override
    public boolean moscovium$trimIfIdle(final long idleThresholdNanos, final boolean forceWhenZeroActive)
    {
        synchronized (this.moscovium$lock)
        {
            final ZipFile current = this.f_10233_;
            // Open streams always block a trim, even when forceWhenZeroActive is true.
            if (current == null || this.moscovium$activeStreams > 0)
            {
                return false;
            }

            if (!forceWhenZeroActive)
            {
                // Example: with a 15 s threshold and the last activity 10 s ago, elapsed is below
                // the threshold and false is returned. Passing forceWhenZeroActive skips this time
                // check entirely.
                final long elapsed = System.nanoTime() - this.moscovium$lastActivityNanos;
                if (elapsed < idleThresholdNanos)
                {
                    return false;
                }
            }

            ZipAccessRegistry.unregisterOpenZip(current);
            if (this.moscovium$trackedZip != null && this.moscovium$trackedZip != current)
            {
                ZipAccessRegistry.unregisterOpenZip(this.moscovium$trackedZip);
            }

            this.moscovium$trackedZip = null;
            // The field is cleared before closing, so the next wrapped getOrCreateZipFile call
            // sees no cached zip. closeQuietly swallows close errors, so true is returned even if
            // the close failed.
            this.f_10233_ = null;
            IOUtils.closeQuietly(current);
            return true;
        }
    }

    @Override
    public boolean moscovium$hasOpenZip()
    {
        synchronized (this.moscovium$lock)
        {
            // Looks only at f_10233_; a tracked zip that differs from the field is not counted.
            return this.f_10233_ != null;
        }
    }
}
