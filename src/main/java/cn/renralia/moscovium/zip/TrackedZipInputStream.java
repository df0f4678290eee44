/*
 * Wraps an entry stream so that closing it reports back to the owning ManagedZipAccess with the
 * ZipFile the stream was read from, letting the owner account for streams still open.
 */
package cn.renralia.moscovium.zip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

/**
 * 跟踪关闭行为的输入流包装器。
 */
public class TrackedZipInputStream extends FilterInputStream {

    private final ManagedZipAccess owner;
    private final ZipFile sourceZip;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public TrackedZipInputStream(InputStream in, ManagedZipAccess owner, ZipFile sourceZip) {
        super(Objects.requireNonNull(in, "in"));
        this.owner = Objects.requireNonNull(owner, "owner");
        this.sourceZip = Objects.requireNonNull(sourceZip, "sourceZip");
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // The flag ensures repeated close calls notify the owner once only, and the finally
            // block still notifies when closing the wrapped stream throws.
            if (closed.compareAndSet(false, true)) {
                owner.moscovium$onStreamClosed(sourceZip);
            }
        }
    }
}
