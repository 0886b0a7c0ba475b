// Stand-in for the host's app link API: builds requests to the linked server with the link's credentials.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

import java.net.URI;

public class ApplicationLinkRequestFactory
{
    private final URI url;
    private final String credentials;

    ApplicationLinkRequestFactory(URI url, String credentials)
    {
        this.url = url;
        this.credentials = credentials;
    }

    public ApplicationLinkRequest createRequest(Request.MethodType methodType, String path) throws CredentialsRequiredException
    {
        if (credentials == null)
        {
            throw new CredentialsRequiredException(getAuthorisationURI());
        }
        return new ApplicationLinkRequest(methodType, URI.create(url + path), credentials);
    }

    /**
     * Where the user grants this host access to the linked server.
     */
    public URI getAuthorisationURI()
    {
        return URI.create(url + "/plugins/servlet/applinks/authorize");
    }
}
