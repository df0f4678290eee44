package loader;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;
import java.util.HashMap;
import java.util.jar.Manifest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ISyntheticClassInfo;
import org.spongepowered.asm.service.ISyntheticClassRegistry;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * Stand-in for the game's launcher (Forge's ModLauncher with its Mixin service): a java agent that
 * starts Mixin with the configs named by the mods on the class path and hands every class of the
 * game and of the mods to the Mixin transformer as it loads. The side is the dedicated server when
 * the program is net.minecraft.server.Main, else the client.
 */
public final class Agent
{
    public static final String SIDE = System.getProperty("sun.java.command", "").startsWith("net.minecraft.server.Main")
            ? MixinEnvironment.Side.SERVER.name() : MixinEnvironment.Side.CLIENT.name();
    static final String MODS_TOML = "META-INF/mods.toml";

    private Agent()
    {
    }

    public static void premain(String args, Instrumentation instrumentation) throws IOException, ReflectiveOperationException
    {
        MixinBootstrap.init();
        // Forge reads the MixinConfigs attribute of each mod's manifest.
        for (URL mod : Collections.list(ClassLoader.getSystemResources(MODS_TOML)))
        {
            String root = mod.toString().substring(0, mod.toString().length() - MODS_TOML.length());
            try (InputStream in = new URL(root + "META-INF/MANIFEST.MF").openStream())
            {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                for (String config : configs == null ? new String[0] : configs.split(","))
                {
                    Mixins.addConfiguration(config.trim());
                }
            }
            catch (IOException e)
            {
                // A mod without a manifest has no mixins.
            }
        }
        Service service = (Service) MixinService.getService();
        IMixinTransformer transformer = service.factory.createTransformer();
        MixinExtrasBootstrap.init();
        service.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        // Classes that Mixin generates (a mixin's anonymous classes) are defined next to their
        // target, as ModLauncher does on demand.
        instrumentation.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(Agent.class.getModule())), Set.of(), Map.of());
        Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);
        ISyntheticClassRegistry synthetic = transformer.getExtensions().getSyntheticClassRegistry();
        instrumentation.addTransformer(new ClassFileTransformer()
        {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes)
            {
                // Only classes under net/minecraft/ and the mod's own package reach Mixin here.
                // ModLauncher passes every class its transforming loader defines, so mixins into
                // any other class are never applied in this stub.
                if (name == null || redefined != null || !(name.startsWith("net/minecraft/") || name.startsWith("cn/renralia/moscovium/")))
                {
                    return null;
                }
                try
                {
                    String className = name.replace('/', '.');
                    if (synthetic.findSyntheticClass(name) != null)
                    {
                        return null;
                    }
                    byte[] transformed = transformer.transformClassBytes(className, className, bytes);
                    ClassReader reader = new ClassReader(transformed);
                    char[] buffer = new char[reader.getMaxStringLength()];
                    for (int item = 1; item < reader.getItemCount(); item++)
                    {
                        int offset = reader.getItem(item);
                        if (offset > 0 && transformed[offset - 1] == 7)
                        {
                            ISyntheticClassInfo info = synthetic.findSyntheticClass(reader.readUTF8(offset, buffer));
                            if (info != null && !info.isLoaded())
                            {
                                byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), info.getClassName());
                                defineClass.invoke(loader, info.getClassName(), generated, 0, generated.length);
                            }
                        }
                    }
                    return transformed;
                }
                catch (Throwable t)
                {
                    if (t instanceof ReflectiveOperationException)
                    {
                        t = t.getCause();
                    }
                    // The JVM drops what a transformer throws, so it is shown here.
                    System.err.println("[Loader] Mixin failed on " + name);
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }

    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider
    {
        IMixinTransformerFactory factory;
        IConsumer<MixinEnvironment.Phase> phaseConsumer;

        @Override
        public String getName()
        {
            return "Forge stand-in";
        }

        @Override
        public boolean isValid()
        {
            return true;
        }

        @Override
        public void offer(IMixinInternal internal)
        {
            super.offer(internal);
            if (internal instanceof IMixinTransformerFactory transformerFactory)
            {
                this.factory = transformerFactory;
            }
        }

        @Override
        public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> consumer)
        {
            super.wire(phase, consumer);
            this.phaseConsumer = consumer;
        }

        @Override
        protected ILogger createLogger(String name)
        {
            return new LoggerAdapterConsole(name);
        }

        @Override
        public IClassProvider getClassProvider()
        {
            return this;
        }

        @Override
        public IClassBytecodeProvider getBytecodeProvider()
        {
            return this;
        }

        @Override
        public ITransformerProvider getTransformerProvider()
        {
            return null;
        }

        @Override
        public IClassTracker getClassTracker()
        {
            return null;
        }

        @Override
        public IMixinAuditTrail getAuditTrail()
        {
            return null;
        }

        @Override
        public Collection<String> getPlatformAgents()
        {
            return List.of(SideAgent.class.getName());
        }

        @Override
        public IContainerHandle getPrimaryContainer()
        {
            return new ContainerHandleVirtual(this.getName());
        }

        @Override
        public InputStream getResourceAsStream(String name)
        {
            return ClassLoader.getSystemResourceAsStream(name);
        }

        @Override
        public URL[] getClassPath()
        {
            return new URL[0];
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException
        {
            return this.findClass(name, true);
        }

        @Override
        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException
        {
            // Classes come from the system class loader, where ModLauncher's Mixin service uses
            // its own transforming class loader.
            return Class.forName(name, initialize, ClassLoader.getSystemClassLoader());
        }

        @Override
        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException
        {
            return this.findClass(name, initialize);
        }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException
        {
            return this.getClassNode(name, true, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException
        {
            return this.getClassNode(name, runTransformers, 0);
        }

        /**
         * runTransformers is ignored, and the node is always read from the class file as it is on
         * the class path. ModLauncher's service can return the bytes after its other transformers
         * when asked to.
         */
        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException
        {
            try (InputStream in = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class"))
            {
                if (in == null)
                {
                    throw new ClassNotFoundException(name);
                }
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, readerFlags);
                return node;
            }
        }
    }

    public static final class Bootstrap implements IMixinServiceBootstrap
    {
        @Override
        public String getName()
        {
            return "Forge stand-in";
        }

        @Override
        public String getServiceClassName()
        {
            return Service.class.getName();
        }

        @Override
        public void bootstrap()
        {
        }
    }

    public static final class SideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent
    {
        @Override
        public void init()
        {
        }

        @Override
        public String getSideName()
        {
            return SIDE;
        }

        @Override
        public Collection<IContainerHandle> getMixinContainers()
        {
            return null;
        }
    }

    public static final class Properties implements IGlobalPropertyService
    {
        private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

        private record Key(String name) implements IPropertyKey
        {
        }

        @Override
        public IPropertyKey resolveKey(String name)
        {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key)
        {
            return (T) this.values.get(((Key) key).name());
        }

        @Override
        public void setProperty(IPropertyKey key, Object value)
        {
            this.values.put(((Key) key).name(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue)
        {
            return (T) this.values.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue)
        {
            Object value = this.values.get(((Key) key).name());
            return value == null ? defaultValue : value.toString();
        }
    }
}
