/*
 * Keeps two registries for managed ZIP archives: OPEN_ZIPS maps an open ZipFile to its
 * ManagedZipAccess owner so entry streams can go through the owner, and TRACKED weakly holds
 * accesses that may be trimmed when idle. One daemon thread runs a self-rescheduling idle sweep
 * and a one-shot post-reload trim, and both call trimTracked, which asks each live access to trim
 * itself. schedulerEpoch, bumped by shutdown, and postReloadGeneration, bumped per trim request,
 * are checked under SCHEDULER_LOCK so tasks left over from an old scheduler or an older request do
 * nothing. New tasks are scheduled only while enableZipIdleClose is set.
 */
package cn.renralia.moscovium.zip;

import cn.renralia.moscovium.MoscoviumConfig;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import net.minecraft.server.packs.resources.IoSupplier;

import org.slf4j.Logger;

public final class ZipAccessRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String THREAD_NAME = "moscovium-zip-cleaner";
    private static final ConcurrentHashMap<ZipFile, ManagedZipAccess> OPEN_ZIPS = new ConcurrentHashMap<>();
    /**
     * Weak references keep tracking from holding an access alive; cleared references are pruned
     * lazily by track, untrack and trimTracked.
     */
    private static final Set<WeakReference<ManagedZipAccess>> TRACKED = ConcurrentHashMap.newKeySet();
    /**
     * Guards scheduler, both futures, schedulerEpoch and postReloadGeneration; every write to them
     * happens while holding this lock.
     */
    private static final Object SCHEDULER_LOCK = new Object();

    @Nullable
    private static ScheduledThreadPoolExecutor scheduler;
    @Nullable
    private static ScheduledFuture<?> sweepFuture;
    @Nullable
    private static ScheduledFuture<?> postReloadTrimFuture;
    /**
     * Captured by each task when it is scheduled and compared when it runs; only shutdown
     * increments it.
     */
    private static long schedulerEpoch = 0L;
    /**
     * Each trim request increments this, so a trim task that still runs after a newer request
     * returns without trimming.
     */
    private static long postReloadGeneration = 0L;

    private ZipAccessRegistry() {
    }

    public static void registerOpenZip(ZipFile zipFile, ManagedZipAccess owner) {
        if (zipFile == null || owner == null) {
            return;
        }
        // A second registration of the same ZipFile replaces the earlier owner.
        OPEN_ZIPS.put(zipFile, owner);
    }

    public static void unregisterOpenZip(ZipFile zipFile) {
        if (zipFile == null) {
            return;
        }
        OPEN_ZIPS.remove(zipFile);
    }

    @Nullable
    public static ManagedZipAccess findOwner(@Nullable ZipFile zipFile) {
        return zipFile == null ? null : OPEN_ZIPS.get(zipFile);
    }

    /**
     * The stream is opened through the owner on each call, not when the supplier is built; any
     * Throwable, checked or not, is rethrown unchanged without wrapping.
     */
    public static IoSupplier<InputStream> createEntrySupplier(ManagedZipAccess owner, String entryName) {
        return () -> {
            try {
                return owner.moscovium$openEntryStream(entryName);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        };
    }

    /**
     * Without a registered owner or entry, the supplier reads straight from zipFile, and any
     * failure shows up only when the supplier is called.
     */
    public static IoSupplier<InputStream> createZipEntrySupplier(ZipFile zipFile, ZipEntry zipEntry) {
        ManagedZipAccess owner = findOwner(zipFile);
        if (owner == null || zipEntry == null) {
            return () -> {
                try {
                    return zipFile.getInputStream(zipEntry);
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            };
        }
        return createEntrySupplier(owner, zipEntry.getName());
    }

    public static void track(ManagedZipAccess access) {
        if (access == null) {
            return;
        }
        // One pass both prunes cleared references and detects, by identity, whether access is
        // already present; removing during iteration is allowed on a ConcurrentHashMap key set.
        boolean alreadyTracked = false;
        for (WeakReference<ManagedZipAccess> ref : TRACKED) {
            ManagedZipAccess current = ref.get();
            if (current == null) {
                TRACKED.remove(ref);
                continue;
            }
            if (current == access) {
                alreadyTracked = true;
            }
        }
        if (!alreadyTracked) {
            TRACKED.add(new WeakReference<>(access));
        }
        if (MoscoviumConfig.enableZipIdleClose) {
            ensureSweepScheduled();
        }
    }

    /**
     * Passing null removes only cleared references, which runSweep relies on when the feature is
     * off.
     */
    public static void untrack(ManagedZipAccess access) {
        TRACKED.removeIf(ref -> {
            ManagedZipAccess current = ref.get();
            return current == null || current == access;
        });
    }

    public static void schedulePostReloadTrim() {
        if (!MoscoviumConfig.enableZipIdleClose) {
            return;
        }
        // Negative delays clamp to 0, so a value of -500 runs the trim as soon as the thread is
        // free.
        final long delayMs = Math.max(0L, MoscoviumConfig.zipPostReloadCloseDelayMs);
        synchronized (SCHEDULER_LOCK) {
            ScheduledThreadPoolExecutor exec = getOrCreateSchedulerLocked();
            // Cancelling the previous trim merges rapid reloads into one: with a 1000 ms delay,
            // reloads at 0 and 300 ms give a single trim at about 1300 ms.
            if (postReloadTrimFuture != null) {
                postReloadTrimFuture.cancel(false);
            }
            final long expectedEpoch = schedulerEpoch;
            final long expectedGen = ++postReloadGeneration;
            postReloadTrimFuture = exec.schedule(() -> runPostReloadTrim(expectedEpoch, expectedGen), delayMs, TimeUnit.MILLISECONDS);
            // A post-reload request also restarts the idle sweep if it is not pending.
            ensureSweepScheduledLocked(exec);
        }
    }

    public static void shutdown() {
        ScheduledThreadPoolExecutor toStop = null;
        Thread waiterThread;
        synchronized (SCHEDULER_LOCK){
            if (postReloadTrimFuture != null) {
                postReloadTrimFuture.cancel(false);
                postReloadTrimFuture = null;
            }
            if (sweepFuture != null) {
                sweepFuture.cancel(false);
                sweepFuture = null;
            }
            toStop = scheduler;
            scheduler = null;
            schedulerEpoch++;
            // lastThread is the most recently created pool thread, used below to detect shutdown
            // being called from the cleaner thread itself.
            waiterThread = (toStop != null && toStop.getThreadFactory() instanceof CleanerThreadFactory factory) ? factory.lastThread.get() : null;
        }
        if (toStop != null) {
            toStop.shutdown();
            // Waiting for termination from the pool's own thread would wait on itself, so that
            // case skips waiting and only calls shutdownNow.
            if (Thread.currentThread() != waiterThread) {
                try {
                    // The wait is bounded: 200 ms for a graceful stop, then shutdownNow and up to
                    // 300 ms more.
                    if (!toStop.awaitTermination(200L, TimeUnit.MILLISECONDS)) {
                        toStop.shutdownNow();
                        if (!toStop.awaitTermination(300L, TimeUnit.MILLISECONDS) && MoscoviumConfig.debugLogging) {
                            LOGGER.info("[Moscovium] Timed out waiting for {} to stop", THREAD_NAME);
                        }
                    }
                }catch (InterruptedException e) {
                    toStop.shutdownNow();
                    // Restores the interrupt flag that awaitTermination cleared when it threw.
                    Thread.currentThread().interrupt();
                }
            } else {
                toStop.shutdownNow();
            }
        }
        // The final trim runs even when no scheduler existed, with a zero idle threshold and
        // forceWhenZeroActive set, leaving the decision to each access.
        int closed = trimTracked(0L, true, "shutdown");
        if (MoscoviumConfig.debugLogging && closed > 0) {
            LOGGER.info("[Moscovium] Shutdown ZIP trim closed {} idle archive(s) (open={})", closed, OPEN_ZIPS.size());
        }
    }

    public static int getOpenZipCount() {
        return OPEN_ZIPS.size();
    }

    public static int getTrackedCount() {
        return TRACKED.size();
    }

    private static void ensureSweepScheduled() {
        synchronized (SCHEDULER_LOCK) {
            // No executor is created while the feature is off or nothing is tracked.
            if (!MoscoviumConfig.enableZipIdleClose || TRACKED.isEmpty()) {
                return;
            }
            ScheduledThreadPoolExecutor exec = getOrCreateSchedulerLocked();
            ensureSweepScheduledLocked(exec);
        }
    }

    private static void ensureSweepScheduledLocked(ScheduledThreadPoolExecutor exec) {
        if (!MoscoviumConfig.enableZipIdleClose || TRACKED.isEmpty()) {
            return;
        }
        // At most one sweep is pending; a done future, whether completed or cancelled, allows a
        // new one.
        if (sweepFuture != null && !sweepFuture.isDone()) {
            return;
        }
        // The interval has a floor of 10 ms, so a configured 0 sweeps every 10 ms.
        final long intervalMs = Math.max(10L, MoscoviumConfig.zipSweepIntervalMs);
        final long expectedEpoch = schedulerEpoch;
        sweepFuture = exec.schedule(() -> runSweep(expectedEpoch), intervalMs, TimeUnit.MILLISECONDS);
    }

    private static ScheduledThreadPoolExecutor getOrCreateSchedulerLocked() {
        // A fresh single-thread executor is built when none exists or the current one is shut
        // down.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = new ScheduledThreadPoolExecutor(1, new CleanerThreadFactory());
            // Cancelled tasks leave the queue at once, and delayed tasks are dropped on shutdown
            // instead of running.
            scheduler.setRemoveOnCancelPolicy(true);
            scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
        return scheduler;
    }

    private static void runPostReloadTrim(long expectedEpoch, long expectedGen) {
        try {
            if (!MoscoviumConfig.enableZipIdleClose) {
                return;
            }
            // Only the checks hold the lock; the trim itself runs outside it so a slow trim does
            // not block callers that schedule tasks.
            synchronized (SCHEDULER_LOCK) {
                if (expectedEpoch != schedulerEpoch) {
                    return;
                }
                if (expectedGen != postReloadGeneration) {
                    return;
                }
            }
            int closed = trimTracked(0L, true, "post-reload");
            if (MoscoviumConfig.debugLogging) {
                LOGGER.info("[Moscovium] Post-reload ZIP trim closed {} idle archive(s) (tracked={}, open={})",
                        closed, TRACKED.size(), OPEN_ZIPS.size());
            }
        } catch (Throwable t) {
            LOGGER.warn("[Moscovium] Unhandled error during post-reload ZIP trim", t);
        }
    }

    private static void runSweep(long expectedEpoch) {
        try {
            if (!MoscoviumConfig.enableZipIdleClose) {
                // When the feature is off, the sweep only prunes cleared references; the finally
                // block then sees the flag off and sets sweepFuture to null, ending the chain.
                untrack(null);
                return;
            }
            // Negative timeouts clamp to 0; 30000 ms becomes 30,000,000,000 ns.
            long idleNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(0L, MoscoviumConfig.zipIdleTimeoutMs));
            int closed = trimTracked(idleNanos, false, "idle-sweep");
            if (MoscoviumConfig.debugLogging && closed > 0) {
                LOGGER.info("[Moscovium] Idle ZIP sweep closed {} archive(s) (tracked={}, open={})",
                        closed, TRACKED.size(), OPEN_ZIPS.size());
            }
        } catch (Throwable t) {
            LOGGER.warn("[Moscovium] Unhandled error during periodic ZIP sweep", t);
        } finally {
            // Rescheduling sits in finally so one failed sweep does not stop later ones; an epoch
            // mismatch means shutdown already ran, so this task leaves sweepFuture alone.
            synchronized (SCHEDULER_LOCK) {
                if (expectedEpoch == schedulerEpoch) {
                    if (scheduler != null && !scheduler.isShutdown()
                            && MoscoviumConfig.enableZipIdleClose && !TRACKED.isEmpty()) {
                        long nextIntervalMs = Math.max(10L, MoscoviumConfig.zipSweepIntervalMs);
                        sweepFuture = scheduler.schedule(() -> runSweep(expectedEpoch), nextIntervalMs, TimeUnit.MILLISECONDS);
                    } else {
                        sweepFuture = null;
                    }
                }
            }
        }
    }

    /**
     * Returns how many accesses reported a trim; an exception from one access is logged with the
     * reason and the loop moves on.
     */
    private static int trimTracked(long idleThresholdNanos, boolean forceWhenZeroActive, String reason) {
        int trimmed = 0;
        for (WeakReference<ManagedZipAccess> ref : TRACKED) {
            ManagedZipAccess access = ref.get();
            if (access == null) {
                TRACKED.remove(ref);
                continue;
            }
            try {
                if (access.moscovium$trimIfIdle(idleThresholdNanos, forceWhenZeroActive)) {
                    trimmed++;
                }
            } catch (Throwable t) {
                LOGGER.warn("[Moscovium] Failed to trim ZIP access during {}", reason, t);
            }
        }
        return trimmed;
    }

    /**
     * The cast to T is erased, so the original throwable leaves unchanged; the RuntimeException
     * return type lets callers write throw sneakyThrow(e) so the lambda needs no return after it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Threads are daemons so the cleaner never keeps the JVM alive, and the last one created is
     * recorded for shutdown's self-call check.
     */
    private static final class CleanerThreadFactory implements ThreadFactory {
        private final AtomicReference<Thread> lastThread = new AtomicReference<>();
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, THREAD_NAME);
            thread.setDaemon(true);
            lastThread.set(thread);
            return thread;
        }
    }
}
