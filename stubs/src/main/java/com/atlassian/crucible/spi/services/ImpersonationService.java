// Stand-in for the review host's API: runs an operation for a user, on behalf of a registered plug-in.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.PluginId;

public class ImpersonationService
{
    public Object doAsUser(PluginId pluginId, String username, Operation operation) throws Throwable
    {
        if (pluginId == null)
        {
            throw new IllegalArgumentException("Only a registered plug-in may act as " + username);
        }
        return operation.perform();
    }
}
