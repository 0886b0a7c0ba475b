// Stand-in for the host's app link API: an app link's id, which must be a UUID.
package com.atlassian.applinks.api;

import java.util.UUID;

public class ApplicationId
{
    private final String id;

    public ApplicationId(String id)
    {
        this.id = UUID.fromString(id).toString();
    }

    public String get()
    {
        return id;
    }
}
