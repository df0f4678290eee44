/*
 * Declares one hook, with the mod-prefixed name, through which an implementer releases its pack
 * icons.
 */
package cn.renralia.moscovium.client;

public interface PackIconReleasable
{
    void moscovium$releasePackIcons();
}
