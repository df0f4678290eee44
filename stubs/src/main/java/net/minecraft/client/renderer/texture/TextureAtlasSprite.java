package net.minecraft.client.renderer.texture;

/**
 * Stand-in for the game's TextureAtlasSprite: a place on an atlas for some sprite contents.
 */
public class TextureAtlasSprite
{
    /**
     * Has no atlas position, unlike the game's sprite.
     */
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents)
    {
        this.contents = contents;
    }

    /**
     * contents
     */
    public SpriteContents m_245424_()
    {
        return this.contents;
    }
}
