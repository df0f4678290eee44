package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

/**
 * Stand-in for Forge's ServerStoppedEvent, posted when a server (integrated or dedicated) stopped.
 */
public class ServerStoppedEvent extends Event
{
}
