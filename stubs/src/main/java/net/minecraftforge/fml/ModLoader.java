package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileWatcher;
import com.electronwill.nightconfig.toml.TomlParser;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;

/**
 * Stand-in for Forge's mod loading: finds each mod by its META-INF/mods.toml, constructs the class
 * annotated {@code @Mod} with its id, registers its {@code @Mod.EventBusSubscriber} classes on the
 * named bus, then loads each registered config from {@code config/<modid>-<type>.toml} (written with
 * defaults and comments when missing, wrong values put back to their default), posts
 * {@code ModConfigEvent.Loading} on the mod bus, and {@code Reloading} whenever the file changes.
 */
public final class ModLoader
{
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    static final List<ModConfig> CONFIGS = new CopyOnWriteArrayList<>();
    private static final Map<String, IEventBus> MOD_BUSES = new HashMap<>();

    private ModLoader()
    {
    }

    public static synchronized void loadMods()
    {
        if (!MOD_BUSES.isEmpty())
        {
            return;
        }
        try
        {
            // Mods come from every mods.toml on the system class path here, not from Forge's mods
            // folder.
            for (URL modsToml : Collections.list(ClassLoader.getSystemResources("META-INF/mods.toml")))
            {
                loadMod(modsToml);
            }
            for (ModConfig config : CONFIGS)
            {
                loadConfig(config);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        catch (ReflectiveOperationException | URISyntaxException e)
        {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }

    private static void loadMod(URL modsToml) throws IOException, ReflectiveOperationException, URISyntaxException
    {
        List<String> modIds = new ArrayList<>();
        try (InputStream in = modsToml.openStream())
        {
            List<Config> mods = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).get("mods");
            mods.forEach(mod -> modIds.add(mod.get("modId")));
        }
        URI uri = modsToml.toURI();
        if ("jar".equals(uri.getScheme()))
        {
            try
            {
                FileSystems.newFileSystem(uri, Map.of());
            }
            catch (FileSystemAlreadyExistsException e)
            {
                // Already open.
            }
        }
        // Scanned with ASM, as Forge does, so that no class is loaded before it is needed.
        Map<String, Class<?>> modClasses = new HashMap<>();
        List<Class<?>> subscribers = new ArrayList<>();
        Path root = Path.of(uri).getParent().getParent();
        try (Stream<Path> files = Files.walk(root))
        {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
            {
                Map<String, Object> annotations = new HashMap<>();
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                reader.accept(new ClassVisitor(Opcodes.ASM9)
                {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible)
                    {
                        annotations.put(descriptor, null);
                        return new AnnotationVisitor(Opcodes.ASM9)
                        {
                            @Override
                            public void visit(String name, Object value)
                            {
                                if ("value".equals(name))
                                {
                                    annotations.put(descriptor, value);
                                }
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
                String className = reader.getClassName().replace('/', '.');
                if (annotations.get(MOD) instanceof String modId && modIds.contains(modId))
                {
                    modClasses.put(modId, Class.forName(className));
                }
                if (annotations.containsKey(SUBSCRIBER))
                {
                    subscribers.add(Class.forName(className, false, ClassLoader.getSystemClassLoader()));
                }
            }
        }
        for (String modId : modIds)
        {
            IEventBus modBus = IEventBus.create();
            MOD_BUSES.put(modId, modBus);
            ModLoadingContext.get().activeModId = modId;
            Class<?> modClass = modClasses.get(modId);
            if (modClass == null)
            {
                throw new IllegalStateException("No @Mod class for " + modId);
            }
            modClass.getConstructor().newInstance();
            for (Class<?> subscriber : subscribers)
            {
                Mod.EventBusSubscriber info = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                // A subscriber left at the default empty modid matches no mod here, whereas Forge
                // assigns it to the mod being loaded.
                if (info.modid().equals(modId) && List.of(info.value()).contains(FMLEnvironment.dist))
                {
                    (info.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
                }
            }
            ModLoadingContext.get().activeModId = null;
            LOGGER.info("[Forge] Loaded mod {} ({}) on {}", modId, modClass.getName(), FMLEnvironment.dist);
        }
    }

    private static void loadConfig(ModConfig config) throws IOException
    {
        Path file = Path.of("config", config.getFileName()).toAbsolutePath();
        Files.createDirectories(file.getParent());
        CommentedFileConfig data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        read(config, data);
        IEventBus modBus = MOD_BUSES.get(config.getModId());
        modBus.post(new ModConfigEvent.Loading(config));
        FileWatcher.defaultInstance().addWatch(file, () ->
        {
            read(config, data);
            modBus.post(new ModConfigEvent.Reloading(config));
        });
    }

    private static void read(ModConfig config, CommentedFileConfig data)
    {
        data.load();
        int corrected = config.getSpec().correct(data);
        if (corrected > 0)
        {
            LOGGER.info("[Forge] Put {} missing or invalid value(s) of {} back to their defaults", corrected, data.getNioPath());
            data.save();
        }
        config.getSpec().setConfig(data);
    }
}
