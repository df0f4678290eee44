/*
 * Hooks the return of createReload and attaches a callback to the returned reload instance's
 * m_7237_ future. When that future completes, ZipAccessRegistry.schedulePostReloadTrim is called.
 */
package cn.renralia.moscovium.mixin;

import cn.renralia.moscovium.zip.ZipAccessRegistry;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Unit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ReloadableResourceManager.class)
public abstract class ReloadableResourceManagerMixin
{
    @Inject(
            method = "createReload",
            at = @At("RETURN")
    )
    private void moscovium$afterCreateReload(
            final Executor backgroundExecutor,
            final Executor gameExecutor,
            final CompletableFuture<Unit> waitingFor,
            final List<PackResources> resourcePacks,
            final CallbackInfoReturnable<ReloadInstance> cir
    )
    {
        final ReloadInstance reloadInstance = cir.getReturnValue();
        // When the return value is null, nothing is attached.
        if (reloadInstance != null)
        {
            // whenComplete ignores both the result and the error, so a failed reload schedules the
            // trim as well. The stage it returns is discarded, so an exception from the trim call
            // does not reach the reload.
            reloadInstance.m_7237_().whenComplete((ignored, error) -> ZipAccessRegistry.schedulePostReloadTrim());
        }
    }
}
