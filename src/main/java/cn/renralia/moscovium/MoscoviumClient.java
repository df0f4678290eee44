/*
 * Client start-up hook that registers the reload artifact cleaner and arranges for
 * ZipAccessRegistry.shutdown to run once the client starts stopping.
 */
package cn.renralia.moscovium;

import cn.renralia.moscovium.reload.ClientReloadArtifactCleaner;
import cn.renralia.moscovium.zip.ZipAccessRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

public final class MoscoviumClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientReloadArtifactCleaner.register();
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> ZipAccessRegistry.shutdown());
    }
}
