package net.minecraft.client.gui.screens;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's Screen: set up by Minecraft.setScreen, told when it is replaced.
 */
public class Screen
{
    protected final Component title;
    /**
     * minecraft
     */
    @Nullable
    protected Minecraft f_96541_;

    protected Screen(Component title)
    {
        this.title = title;
    }

    /**
     * The game's init also takes a width and a height and clears the widgets before calling
     * init().
     */
    public final void init(Minecraft minecraft)
    {
        this.f_96541_ = minecraft;
        this.init();
    }

    protected void init()
    {
    }

    public void removed()
    {
    }
}
