// Stand-in for the host's app link API: the app links that the host holds, all of them Jira links.
package com.atlassian.applinks.api;

import java.util.List;

public class ApplicationLinkService
{
    private final List<ApplicationLink> links;

    public ApplicationLinkService(List<ApplicationLink> links)
    {
        this.links = links;
    }

    public Iterable<ApplicationLink> getApplicationLinks(Class<?> type)
    {
        return links;
    }

    /**
     * @return the link with that id, or null when there is none
     */
    public ApplicationLink getApplicationLink(ApplicationId id) throws TypeNotInstalledException
    {
        return links.stream().filter(link -> link.getId().get().equals(id.get())).findFirst().orElse(null);
    }
}
