// Stand-in for the review host's plug-in API: the id that the host gives a plug-in it has registered.
package com.atlassian.crucible.spi;

public class PluginId
{
    private final String key;

    public PluginId(String key)
    {
        this.key = key;
    }
}
