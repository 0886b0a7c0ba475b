// Stand-in for the host's app link API: the type of a link to Jira.
package com.atlassian.applinks.api.application.jira;

public class JiraApplicationType
{
}
