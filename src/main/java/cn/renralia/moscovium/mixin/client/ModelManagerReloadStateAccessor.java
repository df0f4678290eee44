/*
 * Exposes the model manager reload state's map from atlas location to stitch result, letting
 * callers reach each atlas's sprite preparations through the stitch result accessor.
 */
package cn.renralia.moscovium.mixin.client;

import java.util.Map;

import net.minecraft.client.resources.model.AtlasSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.resources.model.ModelManager$ReloadState")
public interface ModelManagerReloadStateAccessor {
    /**
     * Returns the target's own map, not a copy.
     */
    @Accessor("atlasPreparations")
    Map<ResourceLocation, AtlasSet.StitchResult> moscovium$getAtlasPreparations();
}
