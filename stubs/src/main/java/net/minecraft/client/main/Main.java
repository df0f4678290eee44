package net.minecraft.client.main;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.providers.BitmapProvider;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.PreloadedTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModLoader;

import static net.minecraft.server.Main.awaitReload;
import static net.minecraft.server.Main.modConfig;
import static net.minecraft.server.Main.openPacks;
import static net.minecraft.server.Main.readAll;

/**
 * Stand-in for the client's start: loads the mods, then plays a session over the resource pack
 * zips named on the command line (reloads, reads, idle waits, sounds, textures, the pack screen, an
 * integrated server stop and the shutdown), printing one line per step with what came back and the
 * mod's zip counts. Its waits follow the mod's configured timeouts.
 */
public final class Main
{
    private static final long RELOAD_TIMEOUT_MS = 5000;
    private static final long SETTLE_MS = 500;

    private Main()
    {
    }

    public static void main(String[] args) throws Exception
    {
        ModLoader.loadMods();
        Map<String, Object> config = modConfig();
        step("mods loaded", "config " + config);
        long sweepWait = (Integer) config.get("zipIdleTimeoutMs") + (Integer) config.get("zipSweepIntervalMs") + SETTLE_MS;
        long trimWait = (Integer) config.get("zipPostReloadCloseDelayMs") + SETTLE_MS;
        Minecraft minecraft = new Minecraft();

        step("first resource reload", reload(minecraft, args));
        Thread.sleep(trimWait);
        step("post-reload delay passed", "");
        step("read every file", readAll(minecraft.getResourceManager()));
        Map.Entry<ResourceLocation, IoSupplier<InputStream>> first = minecraft.getResourceManager().listResources("", location -> true)
                .entrySet().iterator().next();
        try (InputStream held = first.getValue().get())
        {
            Thread.sleep(sweepWait);
            step("idle sweep", first.getKey() + " held open");
        }
        Thread.sleep(sweepWait);
        step("idle sweep", first.getKey() + " closed");
        try (InputStream in = minecraft.getResourceManager().m_215595_(first.getKey()))
        {
            step("read again", first.getKey() + ": " + in.readAllBytes().length + " bytes");
        }
        step("sounds", sounds(minecraft));
        Thread.sleep(sweepWait);
        step("idle sweep", "after the sounds");
        step("preloaded texture reset twice before its load", resetLogo(minecraft));
        step("second resource reload", reload(minecraft, args));
        packScreen(minecraft, args);
        // This is posted on the main thread with no server running. In the game, Forge posts it
        // from the integrated server's own thread once that server has stopped.
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
        Thread.sleep(trimWait);
        step("integrated server stopped", "ServerStoppedEvent posted");
        minecraft.destroy();
        step("game shut down", "GameShuttingDownEvent posted, moscovium-zip-cleaner running: "
                + Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("moscovium-zip-cleaner")));
    }

    private static void step(String step, String result)
    {
        net.minecraft.server.Main.step("Client", step, result);
    }

    private static String reload(Minecraft minecraft, String[] zips) throws InterruptedException
    {
        String result = awaitReload(minecraft.reloadResourcePacks(openPacks(zips)), RELOAD_TIMEOUT_MS);
        Thread.sleep(SETTLE_MS);
        return result + "; sprite contents open=" + SpriteContents.openCount() + ", glyph providers open=" + BitmapProvider.openCount()
                + ", texture images open=" + NativeImage.openCount();
    }

    private static String sounds(Minecraft minecraft)
    {
        List<String> results = new ArrayList<>();
        for (ResourceLocation sound : minecraft.getResourceManager().listResources("sounds", location -> location.path().endsWith(".ogg")).keySet())
        {
            boolean looping = results.isEmpty();
            try (AudioStream stream = minecraft.getSoundBuffers().getStream(sound, looping).join())
            {
                results.add(sound + (looping ? " (looping)" : "") + " opened");
            }
            catch (CompletionException | IOException e)
            {
                results.add(sound + (looping ? " (looping)" : "") + " failed: " + (e.getCause() == null ? e : e.getCause()).getMessage());
            }
        }
        return results.toString();
    }

    private static String resetLogo(Minecraft minecraft) throws InterruptedException
    {
        TextureManager textures = minecraft.m_91097_();
        AbstractTexture logo = textures.getTexture(Minecraft.LOGO);
        if (!(logo instanceof PreloadedTexture))
        {
            return Minecraft.LOGO + " is not registered";
        }
        CompletableFuture.runAsync(() ->
        {
            logo.reset(textures, minecraft.getResourceManager(), Minecraft.LOGO, minecraft);
            logo.reset(textures, minecraft.getResourceManager(), Minecraft.LOGO, minecraft);
        }, minecraft).join();
        Thread.sleep(SETTLE_MS);
        return "texture images open=" + NativeImage.openCount();
    }

    private static void packScreen(Minecraft minecraft, String[] zips)
    {
        List<Pack> packs = new ArrayList<>();
        for (String zip : zips)
        {
            File file = new File(zip);
            packs.add(new Pack(file.getName(), () -> new FilePackResources(file.getName(), file)));
        }
        TextureManager textures = minecraft.m_91097_();
        PackSelectionScreen screen = new PackSelectionScreen(packs, Component.literal("Select Resource Packs"));
        minecraft.setScreen(screen);
        step("pack screen opened", "icons " + screen.getListedIcons() + ", textures registered=" + textures.getTextureCount());
        screen.reload();
        step("pack screen reloaded", "textures registered=" + textures.getTextureCount());
        minecraft.setScreen(null);
        step("pack screen closed", "textures registered=" + textures.getTextureCount() + ", texture images open=" + NativeImage.openCount());
    }
}
