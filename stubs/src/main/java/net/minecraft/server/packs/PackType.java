package net.minecraft.server.packs;

/**
 * Stand-in for the game's PackType: client resources live under assets/, server data under data/.
 */
public enum PackType
{
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory)
    {
        this.directory = directory;
    }

    public String getDirectory()
    {
        return this.directory;
    }
}
