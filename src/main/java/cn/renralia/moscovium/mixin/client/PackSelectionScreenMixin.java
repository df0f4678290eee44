/*
 * Records each texture location returned by the pack icon loader, except the static f_99972_
 * location, and unregisters those textures from the texture manager. This happens at the start of
 * the screen's reload or when a caller invokes the PackIconReleasable method. Tracking and release
 * both do nothing while enablePackIconRelease is off. Releasing also empties the shadowed f_99981_
 * map.
 */
package cn.renralia.moscovium.mixin.client;

import cn.renralia.moscovium.MoscoviumConfig;
import cn.renralia.moscovium.client.PackIconReleasable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 记录本屏幕加载的资源包图标（默认图标除外），在重新加载或被请求时通过 {@link TextureManager} 释放这些纹理。
 */
@Mixin(PackSelectionScreen.class)
public abstract class PackSelectionScreenMixin extends Screen implements PackIconReleasable {

    /**
     * A set, so an icon location returned more than once is tracked and released once.
     */
    @Unique
    private final Set<ResourceLocation> moscovium$ownedIcons = new HashSet<>();

    @Shadow
    @Final
    private static ResourceLocation f_99972_;

    @Shadow
    @Final
    private Map<String, ResourceLocation> f_99981_;

    protected PackSelectionScreenMixin(Component title) {
        super(title);
    }

    @Unique
    private void moscovium$releaseOwnedIcons() {
        // Skips unregistering when nothing is tracked or f_96541_ is null, but the set and map
        // below are still cleared.
        if (!this.moscovium$ownedIcons.isEmpty() && this.f_96541_ != null) {
            TextureManager textureManager = this.f_96541_.m_91097_();
            if (textureManager != null) {
                for (ResourceLocation icon : this.moscovium$ownedIcons) {
                    textureManager.m_118513_(icon);
                }
            }
        }
        // Cleared even when no texture manager was reached, so later calls never retry these
        // entries.
        this.moscovium$ownedIcons.clear();
        // Emptied together with the tracked set, so the map keeps no location whose texture was
        // just released.
        this.f_99981_.clear();
    }

    /**
     * Runs after loadPackIcon returns and reads its result.
     */
    @Inject(method = "loadPackIcon", at = @At("RETURN"))
    private void moscovium$trackLoadedPackIcon(TextureManager textureManager, Pack pack, CallbackInfoReturnable<ResourceLocation> cir) {
        if (!MoscoviumConfig.enablePackIconRelease) {
            return;
        }

        ResourceLocation icon = cir.getReturnValue();
        // The static f_99972_ location is never added, so releasing never unregisters it. A null
        // result adds nothing.
        if (icon != null && !f_99972_.equals(icon)) {
            this.moscovium$ownedIcons.add(icon);
        }
    }

    /**
     * Runs at HEAD, so textures tracked before this reload are released before the rest of reload
     * executes.
     */
    @Inject(method = "reload", at = @At("HEAD"))
    private void moscovium$onReloadHead(CallbackInfo ci) {
        if (MoscoviumConfig.enablePackIconRelease) {
            this.moscovium$releaseOwnedIcons();
        }
    }

    /**
     * Entry point for callers outside the screen; it is gated by the same flag as tracking.
     */
    @Override
    public void moscovium$releasePackIcons() {
        if (MoscoviumConfig.enablePackIconRelease) {
            this.moscovium$releaseOwnedIcons();
        }
    }
}
