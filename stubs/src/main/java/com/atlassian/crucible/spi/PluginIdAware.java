// Stand-in for the review host's plug-in API: a component that the host hands its plug-in id.
package com.atlassian.crucible.spi;

public interface PluginIdAware
{
    void setPluginId(PluginId pluginId);
}
