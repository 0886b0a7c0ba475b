package com.atlassian.crucible.reports;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Where the user must authorise access to the linked Jira before a report can be made.
 */
@XmlRootElement
public class CredentialsRequiredData
{
    private String url;

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
