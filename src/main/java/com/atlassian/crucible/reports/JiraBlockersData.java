/*
 * Builds the report from a map of each reviewer to their count of open reviews: every entry
 * becomes a Reviewer holding the user name and display name found through UserService, and the
 * list is then put in order by count, highest first.
 */
package com.atlassian.crucible.reports;

import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.ServerException;
import com.atlassian.crucible.spi.services.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The report: each reviewer with the number of reviews that they have not completed, most first.
 */
@XmlRootElement
public class JiraBlockersData
{
    public List<Reviewer> reviewers = new ArrayList<Reviewer>();

    private JiraBlockersData()
    {
    }

    /**
     * A user lookup that throws ServerException aborts the whole report, so one unknown reviewer
     * leaves no partial list.
     */
    public JiraBlockersData(Map<ReviewerData, AtomicInteger> reviewerDataMap, UserService userService) throws ServerException
    {
        for (Map.Entry<ReviewerData, AtomicInteger> entry : reviewerDataMap.entrySet())
        {
            // The counter is read once here, so later increments to the map's AtomicInteger do not
            // reach the report.
            reviewers.add(new Reviewer(userService.getUser(entry.getKey().getUserName()), entry.getValue().get()));
        }
        // Subtracting r1 from r2 sorts descending; for example alice 2 and bob 1 give alice first.
        // List.sort is stable, so ties keep the map's iteration order.
        reviewers.sort((r1, r2) -> r2.count - r1.count);
    }

    public static class Reviewer
    {
        public String userName;
        public String displayName;
        public int count;

        private Reviewer()
        {
        }

        private Reviewer(UserData user, int count)
        {
            this.userName = user.getUserName();
            this.displayName = user.getDisplayName();
            this.count = count;
        }
    }
}
