package com.atlassian.crucible.reports;

/**
 * A Jira app link as clients see it: its name, and the id they send back as appLink.
 */
public class AppLinkDetails
{
    public String name;
    public String id;

    private AppLinkDetails()
    {
    }

    public AppLinkDetails(String name, String id)
    {
        this.name = name;
        this.id = id;
    }
}
