/*
 * Exposes the private sprite preparations held by an atlas stitch result through a Mixin-generated
 * getter.
 */
package cn.renralia.moscovium.mixin.client;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.resources.model.AtlasSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AtlasSet.StitchResult.class)
public interface AtlasSetStitchResultAccessor {
    /**
     * Mixin supplies the body at load time, so this field name must match the target exactly.
     */
    @Accessor("preparations")
    SpriteLoader.Preparations moscovium$getPreparations();
}
