// Stand-in for the host's app link API: a link to a Jira server, with optional credentials for it.
package com.atlassian.applinks.api;

import java.net.URI;

public class ApplicationLink
{
    private final ApplicationId id;
    private final String name;
    private final URI url;
    private final String credentials;

    /**
     * @param credentials user:password for the linked server, or null when the user must authorise first
     */
    public ApplicationLink(ApplicationId id, String name, URI url, String credentials)
    {
        this.id = id;
        this.name = name;
        this.url = url;
        this.credentials = credentials;
    }

    public ApplicationId getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory()
    {
        return new ApplicationLinkRequestFactory(url, credentials);
    }
}
