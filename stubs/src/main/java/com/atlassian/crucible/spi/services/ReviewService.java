// Stand-in for the review host's API: the reviewers of each review, each completed or not.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewerData;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ReviewService
{
    private final Map<String, Map<ReviewerData, Boolean>> completedByReview;

    public ReviewService(Map<String, Map<ReviewerData, Boolean>> completedByReview)
    {
        this.completedByReview = completedByReview;
    }

    public Set<ReviewerData> getUncompletedReviewers(PermId permId)
    {
        final Set<ReviewerData> uncompleted = new LinkedHashSet<>();
        completedByReview.get(permId.getId()).forEach((reviewer, completed) -> {
            if (!completed)
            {
                uncompleted.add(reviewer);
            }
        });
        return uncompleted;
    }
}
