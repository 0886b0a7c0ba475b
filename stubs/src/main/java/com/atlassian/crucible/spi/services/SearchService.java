// Stand-in for the review host's API: finds the reviews linked to a Jira issue.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.ReviewData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SearchService
{
    private final Map<String, List<ReviewData>> reviewsByIssue;

    public SearchService(Map<String, List<ReviewData>> reviewsByIssue)
    {
        this.reviewsByIssue = reviewsByIssue;
    }

    public List<ReviewData> searchForReviews(String jiraKey)
    {
        return reviewsByIssue.getOrDefault(jiraKey, Collections.emptyList());
    }
}
