package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the game's ReloadInstance: one running resource reload.
 */
public interface ReloadInstance
{
    /**
     * done: completes when every listener has finished, or exceptionally when the reload failed.
     */
    CompletableFuture<?> m_7237_();
}
