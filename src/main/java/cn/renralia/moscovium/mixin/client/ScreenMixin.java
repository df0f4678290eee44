/*
 * Hooks the end of Screen.removed so that, when the config flag is on, screens implementing
 * PackIconReleasable release their pack icons.
 */
package cn.renralia.moscovium.mixin.client;

import cn.renralia.moscovium.MoscoviumConfig;
import cn.renralia.moscovium.client.PackIconReleasable;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ScreenMixin {
	/**
	 * TAIL runs this after the screen's own removal code has finished.
	 */
	@Inject(method = "removed", at = @At("TAIL"))
	private void moscovium$onRemovedTail(CallbackInfo ci) {
		// Screens that do not implement the interface skip the call.
		if (MoscoviumConfig.enablePackIconRelease && this instanceof PackIconReleasable releasable) {
			releasable.moscovium$releasePackIcons();
		}
	}
}
