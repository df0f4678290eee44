/*
 * Declares the mod's common ForgeConfigSpec and copies its values into public volatile static
 * fields whenever Forge loads or reloads this config. Other code reads those plain fields instead
 * of the spec entries. Until the first bake the fields hold defaults equal to the spec's own
 * defaults, so readers see the same values before and after the first load.
 */
package cn.renralia.moscovium;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Listens on the mod bus, which is where ModConfigEvent is posted; Forge registers only public
 * static listeners.
 */
@Mod.EventBusSubscriber(modid = Moscovium.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MoscoviumConfig
{
    /**
     * Entries are appended to the builder in declaration order, and static initializers run top to
     * bottom, so every define call below runs before SPEC is built.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.BooleanValue ENABLE_ZIP_IDLE_CLOSE = BUILDER
            .comment("Close idle resource pack ZipFiles to release native inflater buffers.")
            .translation("moscovium.configuration.enableZipIdleClose")
            .define("enableZipIdleClose", true);

    /**
     * Accepts 0 to 60000, default 2000; Forge applies this range when it validates the loaded
     * config.
     */
    private static final ForgeConfigSpec.IntValue ZIP_POST_RELOAD_CLOSE_DELAY_MS = BUILDER
            .comment("Delay in milliseconds before trimming idle ZipFiles after a resource reload.")
            .translation("moscovium.configuration.zipPostReloadCloseDelayMs")
            .defineInRange("zipPostReloadCloseDelayMs", 2000, 0, 60000);

    /**
     * Accepts 1000 to 600000, default 15000; the lower bound keeps the timeout at one second or
     * more.
     */
    private static final ForgeConfigSpec.IntValue ZIP_IDLE_TIMEOUT_MS = BUILDER
            .comment("Idle timeout in milliseconds before closing an unused resource pack ZipFile.")
            .translation("moscovium.configuration.zipIdleTimeoutMs")
            .defineInRange("zipIdleTimeoutMs", 15000, 1000, 600000);

    /**
     * Accepts 1000 to 300000, default 10000.
     */
    private static final ForgeConfigSpec.IntValue ZIP_SWEEP_INTERVAL_MS = BUILDER
            .comment("Interval in milliseconds between idle ZipFile cleanup sweeps.")
            .translation("moscovium.configuration.zipSweepIntervalMs")
            .defineInRange("zipSweepIntervalMs", 10000, 1000, 300000);

    private static final ForgeConfigSpec.BooleanValue ENABLE_RELOAD_FAILURE_CLEANUP = BUILDER
            .comment("Cancel pending reload tasks and close orphaned prepared artifacts when a resource reload fails.")
            .translation("moscovium.configuration.enableReloadFailureCleanup")
            .define("enableReloadFailureCleanup", true);

    private static final ForgeConfigSpec.BooleanValue ENABLE_TEXTURE_RELOAD_FIXES = BUILDER
            .comment("Propagate async TextureManager reload failures and release superseded PreloadedTexture images.")
            .translation("moscovium.configuration.enableTextureReloadFixes")
            .define("enableTextureReloadFixes", true);

    private static final ForgeConfigSpec.BooleanValue ENABLE_SOUND_STREAM_LEAK_FIX = BUILDER
            .comment("Close opened audio InputStreams if sound stream initialization fails.")
            .translation("moscovium.configuration.enableSoundStreamLeakFix")
            .define("enableSoundStreamLeakFix", true);

    private static final ForgeConfigSpec.BooleanValue ENABLE_PACK_ICON_RELEASE = BUILDER
            .comment("Release dynamic pack icon textures when reloading or closing the pack selection screen.")
            .translation("moscovium.configuration.enablePackIconRelease")
            .define("enablePackIconRelease", true);

    private static final ForgeConfigSpec.BooleanValue DEBUG_LOGGING = BUILDER
            .comment("Enable debug logs for ZIP handle trimming and reload artifact cleanup.")
            .translation("moscovium.configuration.debugLogging")
            .define("debugLogging", false);

    /**
     * Must stay below every define call: built earlier, the spec would not contain those entries
     * and their get calls would have no backing value.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * Each field is volatile, so a value written by bake on the config thread is visible to reads
     * on render, worker or reload threads without locking.
     */
    public static volatile boolean enableZipIdleClose = true;
    public static volatile int zipPostReloadCloseDelayMs = 2000;
    public static volatile int zipIdleTimeoutMs = 15000;
    public static volatile int zipSweepIntervalMs = 10000;
    public static volatile boolean enableReloadFailureCleanup = true;
    public static volatile boolean enableTextureReloadFixes = true;
    public static volatile boolean enableSoundStreamLeakFix = true;
    public static volatile boolean enablePackIconRelease = true;
    public static volatile boolean debugLogging = false;

    private MoscoviumConfig()
    {
    }

    @SubscribeEvent
    public static void onModConfigEvent(ModConfigEvent event)
    {
        // The event is posted for every config this mod registers, so anything other than this
        // exact SPEC instance is ignored.
        if (event.getConfig().getSpec() != SPEC)
        {
            return;
        }

        // Only Loading and Reloading trigger a bake; any other subtype leaves the last baked
        // values in place.
        if (event instanceof ModConfigEvent.Loading || event instanceof ModConfigEvent.Reloading)
        {
            bake();
        }
    }

    /**
     * Each field is written on its own, so a thread reading during a bake can see some new values
     * alongside some old ones. No value is checked here; the ranges come from the spec.
     */
    private static void bake()
    {
        enableZipIdleClose = ENABLE_ZIP_IDLE_CLOSE.get();
        zipPostReloadCloseDelayMs = ZIP_POST_RELOAD_CLOSE_DELAY_MS.get();
        zipIdleTimeoutMs = ZIP_IDLE_TIMEOUT_MS.get();
        zipSweepIntervalMs = ZIP_SWEEP_INTERVAL_MS.get();
        enableReloadFailureCleanup = ENABLE_RELOAD_FAILURE_CLEANUP.get();
        enableTextureReloadFixes = ENABLE_TEXTURE_RELOAD_FIXES.get();
        enableSoundStreamLeakFix = ENABLE_SOUND_STREAM_LEAK_FIX.get();
        enablePackIconRelease = ENABLE_PACK_ICON_RELEASE.get();
        debugLogging = DEBUG_LOGGING.get();
    }
}
