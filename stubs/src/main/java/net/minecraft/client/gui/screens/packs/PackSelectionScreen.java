package net.minecraft.client.gui.screens.packs;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

import org.slf4j.Logger;

/**
 * Stand-in for the game's PackSelectionScreen: lists the packs with their icons, each pack's
 * pack.png registered as a texture, or the default icon for a pack without one.
 */
public class PackSelectionScreen extends Screen
{
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * DEFAULT_ICON
     */
    private static final ResourceLocation f_99972_ = new ResourceLocation("textures/misc/unknown_pack.png");
    /**
     * packIcons
     */
    private final Map<String, ResourceLocation> f_99981_ = new HashMap<>();
    private final List<Pack> packs;
    private List<ResourceLocation> listedIcons = List.of();

    public PackSelectionScreen(List<Pack> packs, Component title)
    {
        super(title);
        this.packs = packs;
    }

    @Override
    protected void init()
    {
        this.reload();
    }

    public void reload()
    {
        this.listedIcons = this.packs.stream().map(this::getPackIcon).toList();
    }

    public List<ResourceLocation> getListedIcons()
    {
        return this.listedIcons;
    }

    private ResourceLocation getPackIcon(Pack pack)
    {
        return this.f_99981_.computeIfAbsent(pack.getId(), id -> this.loadPackIcon(this.f_96541_.m_91097_(), pack));
    }

    private ResourceLocation loadPackIcon(TextureManager textureManager, Pack pack)
    {
        try (PackResources resources = pack.open())
        {
            IoSupplier<InputStream> supplier = resources.getRootResource("pack.png");
            if (supplier == null)
            {
                return f_99972_;
            }
            // The id only has its unsupported characters replaced by underscores. The game's
            // location also carries a SHA-1 hash of the id, so two ids that sanitize alike share
            // one texture location here.
            ResourceLocation icon = new ResourceLocation("minecraft", "pack/" + pack.getId().replaceAll("[^a-z0-9/._-]", "_") + "/icon");
            try (InputStream in = supplier.get())
            {
                textureManager.register(icon, new DynamicTexture(NativeImage.read(in)));
                return icon;
            }
        }
        catch (Exception e)
        {
            LOGGER.warn("Failed to load icon from pack {}", pack.getId(), e);
            return f_99972_;
        }
    }
}
