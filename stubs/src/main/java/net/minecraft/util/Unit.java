package net.minecraft.util;

/**
 * Stand-in for the game's Unit.
 */
public enum Unit
{
    INSTANCE
}
