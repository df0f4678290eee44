/*
 * Mod entry point that registers the common config, installs client-only reload cleanup when
 * running on a client, and listens on the game event bus for two lifecycle events that drive
 * ZipAccessRegistry. Game shutdown always shuts the registry down. Server stop shuts it down only
 * on a dedicated server; otherwise it schedules a post-reload trim and leaves the registry
 * running.
 */
package cn.renralia.moscovium;

import cn.renralia.moscovium.reload.ClientReloadArtifactCleaner;
import cn.renralia.moscovium.zip.ZipAccessRegistry;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod(Moscovium.MODID)
public final class Moscovium
{
    public static final String MODID = "moscovium";

    public Moscovium()
    {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, MoscoviumConfig.SPEC);

        if (FMLEnvironment.dist.isClient())
        {
            // Reached only on a client dist, so ClientReloadArtifactCleaner.register runs only in
            // a client process.
            ClientHooks.init();
        }

        MinecraftForge.EVENT_BUS.addListener(Moscovium::onGameShuttingDown);
        MinecraftForge.EVENT_BUS.addListener(Moscovium::onServerStopped);
    }

    private static void onGameShuttingDown(GameShuttingDownEvent event)
    {
        ZipAccessRegistry.shutdown();
    }

    private static void onServerStopped(ServerStoppedEvent event)
    {
        // An integrated server stopping on a client takes the else branch, so only a delayed trim
        // is scheduled there.
        if (FMLEnvironment.dist.isDedicatedServer())
        {
            ZipAccessRegistry.shutdown();
        }
        else
        {
            ZipAccessRegistry.schedulePostReloadTrim();
        }
    }

    private static final class ClientHooks
    {
        private static void init()
        {
            ClientReloadArtifactCleaner.register();
        }
    }
}
