package cn.renralia.moscovium.reload;

import cn.renralia.moscovium.MoscoviumConfig;

import com.mojang.logging.LogUtils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Framework-agnostic cleanup SPI for orphaned reload artifacts.
 *
 * <p>Each artifact is passed to every registered {@link Consumer} cleaner,
 * which decides by the artifact's type whether it holds resources to release.
 */
public final class ReloadArtifactCleaner {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Copy-on-write so cleanup can iterate while another thread registers, without locking or a
     * ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Consumer<Object>> CLEANERS =
            new CopyOnWriteArrayList<>();

    private ReloadArtifactCleaner() {}

    /**
     * Register an artifact cleaner.  Null and already registered cleaners
     * are ignored.
     *
     * <p>The consumer receives the raw artifact and is responsible for
     * inspecting its type and closing any resources it holds.  Throwing
     * is safe – exceptions are logged and cleanup advances to the
     * next registered cleaner.
     */
    public static void registerCleaner(Consumer<Object> cleaner) {
        if (cleaner != null) {
            // Duplicates are judged by equals, so two distinct lambdas with the same body both
            // stay registered.
            CLEANERS.addIfAbsent(cleaner);
        }
    }

    /**
     * Walk all registered cleaners for the given artifact.  Each cleaner
     * inspects the object's runtime type and decides whether to close
     * resources.
     */
    public static void cleanup(@Nullable Object artifact) {
        // Null artifacts are dropped before any cleaner or log sees them.
        if (artifact == null) return;
        if (MoscoviumConfig.debugLogging) {
            LOGGER.info("[Moscovium] Cleaning orphaned reload artifact: {}", artifact.getClass().getName());
        }
        // Every cleaner receives every artifact; each one filters by type itself.
        for (Consumer<Object> cleaner : CLEANERS) {
            try {
                cleaner.accept(artifact);
            } catch (Throwable throwable) {
                LOGGER.warn("[Moscovium] Cleaner threw while cleaning artifact {}",
                        artifact.getClass().getName(), throwable);
            }
        }
    }

    /**
     * A pending reload artifact whose ownership can be claimed atomically.
     */
    public static final class PendingArtifact {
        public final Object value;
        private final AtomicBoolean claimed = new AtomicBoolean(false);

        public PendingArtifact(Object value) {
            this.value = value;
        }

        /** Returns {@code true} iff this call wins the ownership race. */
        public boolean tryClaim() {
            // Only the first caller ever gets true; after markConsumed every call returns false.
            return claimed.compareAndSet(false, true);
        }

        /** Marks the artifact as claimed without checking the previous state. */
        public void markConsumed() {
            claimed.set(true);
        }
    }
}
