/*
 * Exposes the full list of glyph providers held by the font manager's nested Preparation object
 * through a Mixin accessor.
 */
package cn.renralia.moscovium.mixin.client;

import com.mojang.blaze3d.font.GlyphProvider;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.gui.font.FontManager$Preparation")
public interface FontManagerPreparationAccessor {
    /**
     * The string names the target field; if it does not match, Mixin fails when applying.
     */
    @Accessor("allProviders")
    List<GlyphProvider> moscovium$getAllProviders();
}
