/*
 * Holds one issue from the Jira search, its key, link, resolution and status, all fixed by the
 * constructor and only read afterwards.
 */
package com.atlassian.crucible.reports;

/**
 * One issue of the Jira search.
 */
public class JiraIssueData
{
    private final String jiraKey;
    private final String link;
    private final String resolution;
    private final String status;

    public JiraIssueData(String jiraKey, String link, String resolution, String status)
    {
        this.jiraKey = jiraKey;
        this.link = link;
        this.resolution = resolution;
        this.status = status;
    }

    public String getJiraKey()
    {
        return jiraKey;
    }

    public String getLink()
    {
        return link;
    }

    public String getResolution()
    {
        return resolution;
    }

    public String getStatus()
    {
        return status;
    }
}
