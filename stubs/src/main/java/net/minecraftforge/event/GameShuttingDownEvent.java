package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/**
 * Stand-in for Forge's GameShuttingDownEvent, posted when the client closes.
 */
public class GameShuttingDownEvent extends Event
{
}
