package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Unit;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;

/**
 * Stand-in for the game's client: its resource manager with the reload listeners in vanilla order
 * (textures, fonts, models), its sounds, its screen, and the game thread, which it is the executor
 * of.
 */
public class Minecraft implements Executor
{
    /**
     * The texture that the texture manager preloads on each reload, like the title screen's.
     */
    public static final ResourceLocation LOGO = new ResourceLocation("textures/gui/title/minecraft.png");
    private static Minecraft instance;
    private final ExecutorService gameThread = Executors.newSingleThreadExecutor(runnable ->
    {
        Thread thread = new Thread(runnable, "Render thread");
        thread.setDaemon(true);
        return thread;
    });
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private final TextureManager textureManager = new TextureManager(this.resourceManager);
    private final FontManager fontManager = new FontManager();
    private final ModelManager modelManager = new ModelManager();
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary(this.resourceManager);
    @Nullable
    private Screen screen;

    public Minecraft()
    {
        instance = this;
        this.resourceManager.registerReloadListener(this.textureManager);
        this.resourceManager.registerReloadListener(this.fontManager);
        this.resourceManager.registerReloadListener(this.modelManager);
    }

    public static Minecraft getInstance()
    {
        return instance;
    }

    @Override
    public void execute(Runnable task)
    {
        this.gameThread.execute(task);
    }

    /**
     * getTextureManager
     */
    public TextureManager m_91097_()
    {
        return this.textureManager;
    }

    public ReloadableResourceManager getResourceManager()
    {
        return this.resourceManager;
    }

    public SoundBufferLibrary getSoundBuffers()
    {
        return this.soundBuffers;
    }

    public ReloadInstance reloadResourcePacks(List<PackResources> packs)
    {
        // The packs are taken as an argument and the ReloadInstance is returned. The game's method
        // takes the packs from its pack repository, shows a loading overlay and returns a future.
        return this.resourceManager.createReload(Util.m_183991_(), this, CompletableFuture.completedFuture(Unit.INSTANCE), packs);
    }

    public void setScreen(@Nullable Screen screen)
    {
        if (this.screen != null)
        {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null)
        {
            screen.init(this);
        }
    }

    public void destroy()
    {
        MinecraftForge.EVENT_BUS.post(new GameShuttingDownEvent());
        this.setScreen(null);
        this.modelManager.close();
        this.fontManager.close();
        this.textureManager.close();
        this.resourceManager.close();
        // Only the render thread is stopped here, so the program goes on after destroy. The game's
        // destroy ends in System.exit.
        this.gameThread.shutdown();
    }
}
