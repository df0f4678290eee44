package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Unit;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModLoader;

/**
 * Stand-in for the dedicated server's start: loads the mods, opens the zips named on the command
 * line as data packs, reads every file of them and stops the server, printing one line per step
 * with what came back and the mod's zip counts. The helpers here serve the client start too.
 */
public final class Main
{
    private static final String MOD_PACKAGE = "cn.renralia.moscovium.";

    private Main()
    {
    }

    /**
     * The game's server entry parses options, checks the EULA and runs the server; none of that
     * happens here.
     */
    public static void main(String[] args) throws Exception
    {
        ModLoader.loadMods();
        step("Server", "mods loaded", "config " + modConfig());
        ReloadableResourceManager resources = new ReloadableResourceManager(PackType.SERVER_DATA);
        ReloadInstance reload = resources.createReload(Util.m_183991_(), Runnable::run, CompletableFuture.completedFuture(Unit.INSTANCE), openPacks(args));
        step("Server", "data pack reload", awaitReload(reload, 5000));
        step("Server", "read every file", readAll(resources));
        // The game posts this when the server really shuts down; here it is posted by hand after
        // the reads.
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
        step("Server", "server stopped", "ServerStoppedEvent posted");
        resources.close();
    }

    /**
     * This method and the ones after it are not in the game's Main.
     */
    public static List<PackResources> openPacks(String[] zips)
    {
        List<PackResources> packs = new ArrayList<>();
        for (String zip : zips)
        {
            packs.add(new FilePackResources(new File(zip).getName(), new File(zip)));
        }
        return packs;
    }

    /**
     * Reads every file that the resource manager lists, and closes each stream.
     */
    public static String readAll(ResourceManager resources) throws IOException
    {
        long bytes = 0;
        Map<ResourceLocation, IoSupplier<InputStream>> files = resources.listResources("", location -> true);
        for (IoSupplier<InputStream> file : files.values())
        {
            try (InputStream in = file.get())
            {
                bytes += in.readAllBytes().length;
            }
        }
        return files.size() + " files, " + bytes + " bytes";
    }

    public static String awaitReload(ReloadInstance reload, long timeoutMs) throws InterruptedException
    {
        try
        {
            reload.m_7237_().get(timeoutMs, TimeUnit.MILLISECONDS);
            return "reload ended well";
        }
        catch (ExecutionException e)
        {
            return "reload ended with error: " + e.getCause();
        }
        catch (TimeoutException e)
        {
            return "reload has not ended after " + timeoutMs + " ms";
        }
    }

    public static void step(String side, String step, String result)
    {
        System.out.println("[" + side + "] " + step + ": " + result + " | zips open=" + mod("zip.ZipAccessRegistry", "getOpenZipCount")
                + " tracked=" + mod("zip.ZipAccessRegistry", "getTrackedCount"));
    }

    /**
     * A static method of the mod, called as the game's own code reaches the mod.
     */
    public static Object mod(String className, String method)
    {
        try
        {
            return Class.forName(MOD_PACKAGE + className).getMethod(method).invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The values that the mod baked from its config.
     */
    public static Map<String, Object> modConfig()
    {
        Map<String, Object> values = new LinkedHashMap<>();
        try
        {
            for (Field field : Class.forName(MOD_PACKAGE + "MoscoviumConfig").getFields())
            {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))
                {
                    values.put(field.getName(), field.get(null));
                }
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        return values;
    }
}
