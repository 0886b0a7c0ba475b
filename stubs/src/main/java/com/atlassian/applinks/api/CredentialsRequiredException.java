// Stand-in for the host's app link API: the user must authorise this host on the linked server first.
package com.atlassian.applinks.api;

import java.net.URI;

public class CredentialsRequiredException extends Exception
{
    private final URI authorisationURI;

    public CredentialsRequiredException(URI authorisationURI)
    {
        super("Credentials required: " + authorisationURI);
        this.authorisationURI = authorisationURI;
    }

    public URI getAuthorisationURI()
    {
        return authorisationURI;
    }
}
