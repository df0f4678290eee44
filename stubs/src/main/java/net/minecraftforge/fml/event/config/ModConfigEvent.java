/*
 * Unlike Forge's, which also implements IModBusEvent, this stub only extends Event.
 */
package net.minecraftforge.fml.event.config;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Stand-in for Forge's ModConfigEvent, posted on the mod bus of the config's mod.
 */
public abstract class ModConfigEvent extends Event
{
    private final ModConfig config;

    protected ModConfigEvent(ModConfig config)
    {
        this.config = config;
    }

    public ModConfig getConfig()
    {
        return this.config;
    }

    public static class Loading extends ModConfigEvent
    {
        public Loading(ModConfig config)
        {
            super(config);
        }
    }

    public static class Reloading extends ModConfigEvent
    {
        public Reloading(ModConfig config)
        {
            super(config);
        }
    }
}
