/*
 * Builds an HTML report for one Jira project version that compares each Jira issue with the
 * Crucible reviews that mention it. doGet checks its request parameters in a fixed order and stops
 * at the first one that is missing. It then asks JiraBlockersService for the issues; that call
 * fills the issue list, the credentials holder and the error collection as side effects, and its
 * returned ResponseType picks which of them the page shows. For issues, reviews and uncompleted
 * reviewers are looked up as the logged-in user through impersonation, and the results become
 * severity-sorted suggestions, pending reviewers per issue and review, and reviewers ranked by
 * count. Each path that returns normally renders the same template through renderReport with one
 * per-request context map.
 */
package com.atlassian.crucible.reports;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.crucible.spi.PluginId;
import com.atlassian.crucible.spi.PluginIdAware;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.crucible.spi.services.SearchService;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("rawtypes")
public class JiraBlockersReportServlet extends HttpServlet implements PluginIdAware
{
    private TemplateRenderer templateRenderer;
    private final ReviewService reviewService;
    private final SearchService searchService;
    private final JiraBlockersService jiraBlockersService;
    private final UserManager userManager;
    private final ApplicationLinkService applicationLinkService;
    private final ImpersonationService impersonationService;
    /**
     * A resolution equal to this string counts as not resolved, the same as a null resolution.
     */
    private static final String UNRESOLVED = "Unresolved";

    private static final String ERROR = "error";
    private static final String WARN = "warn";
    private static final String INFO = "info";
    /**
     * Suggestions are sorted by their index in this list, so error entries come before warn
     * entries and warn entries come before info entries.
     */
    private static final List<String> SEV_ORDER = ImmutableList.of(ERROR, WARN, INFO);

    private static final String TEMPLATE = "/templates/jira-blockers-report.vm";
    private static final String CONTENT_TYPE = "text/html";
    /**
     * Context key for messages shown to the user; on every path the value is a List of strings.
     */
    public static final String ERROR_MSG = "errorMsg";

    /**
     * Builds its own JiraBlockersService from the injected collaborators instead of receiving one,
     * so the plug-in id has to be forwarded to it through setPluginId; userService is passed only
     * to that service.
     */
    @Autowired
    public JiraBlockersReportServlet(final TemplateRenderer templateRenderer,
                                     final ReviewService reviewService,
                                     final SearchService searchService,
                                     final UserManager userManager,
                                     final UserService userService,
                                     final ImpersonationService impersonationService,
                                     final ApplicationLinkService applicationLinkService)
    {
        this.templateRenderer = templateRenderer;
        this.reviewService = reviewService;
        this.searchService = searchService;
        this.userManager = userManager;
        this.impersonationService = impersonationService;
        this.applicationLinkService = applicationLinkService;
        this.jiraBlockersService = new JiraBlockersService(searchService, reviewService, userManager, userService, impersonationService, applicationLinkService);
    }

    // The host hands the plug-in id to the servlet; its own service impersonates with it.
    public void setPluginId(final PluginId pluginId)
    {
        jiraBlockersService.setPluginId(pluginId);
    }

    // fields are: appLink, projectKey, version, jiraReviewStatus
    @SuppressWarnings("unchecked")
    @Override
    public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException
    {
        final Map<String, Object> context = initVelocityContext(req);

        final UserProfile user = userManager.getRemoteUser(req);

        // An anonymous request gets only the login message; app links are not listed.
        if (user == null)
        {
            context.put(ERROR_MSG, Collections.singletonList("Log in to see this report."));
            renderReport(resp, context);
            return;
        }

        // put all the available JIRA app links on the velocity context
        final Collection<ApplicationLink> links = new LinkedList<ApplicationLink>();
        for (final ApplicationLink link : applicationLinkService.getApplicationLinks(JiraApplicationType.class))
        {
            links.add(link);
        }
        context.put("appLinks", links);

        final String appLinkId = req.getParameter("appLink");
        // The checks run in the order appLink, projectKey, version, and values already accepted
        // stay in the context so the form can show them again. For example, with appLink and
        // projectKey set and version empty, the page gets appLinks, appLink, projectKey and the
        // single message "Enter a version number."
        if (nullOrEmpty(appLinkId))
        {
            context.put(ERROR_MSG, Collections.singletonList("Select a Jira app link Id."));
            renderReport(resp, context);
            return;
        }
        context.put("appLink", appLinkId);

        final String projectKey = req.getParameter("projectKey");
        if (nullOrEmpty(projectKey))
        {
            context.put(ERROR_MSG, Collections.singletonList("Enter a Jira project key."));
            renderReport(resp, context);
            return;
        }
        context.put("projectKey", projectKey);

        final String version = req.getParameter("version");
        if (nullOrEmpty(version))
        {
            context.put(ERROR_MSG, Collections.singletonList("Enter a version number."));
            renderReport(resp, context);
            return;
        }
        context.put("version", version);

        final String jiraUnderReviewStatus = req.getParameter("jiraReviewStatus");
        if (!nullOrEmpty(jiraUnderReviewStatus)) // it's ok not to have jiraUnderReviewStatus specified
        {
            context.put("jiraReviewStatus", jiraUnderReviewStatus);
        }

        // Out-parameters: makeRequest fills credsRequired or errors, and the response type says
        // which one is valid.
        final CredentialsRequiredData credsRequired = new CredentialsRequiredData();
        final JaxbErrorCollection errors = new JaxbErrorCollection();

        // issueData gets populated as a side effect of makeRequest
        final List<JiraIssueData> issueData = new LinkedList<JiraIssueData>();
        final JiraBlockersService.ResponseType respType = jiraBlockersService.makeRequest(user.getUsername(), appLinkId, projectKey, version, issueData, credsRequired, errors);

        // When credentials are needed, the page gets only the URL from credsRequired and shows no
        // issue data.
        if (respType == JiraBlockersService.ResponseType.CREDS)
        {
            context.put("creds", credsRequired.getUrl());
            renderReport(resp, context);
        }
        else if (respType == JiraBlockersService.ResponseType.ERROR)
        {
            // Field-level errors are listed first, followed by the general error messages, in one
            // list.
            final List<String> errorList = new LinkedList<String>();
            for (final JaxbError error : errors.errors)
            {
                errorList.add(error.error);
            }
            errorList.addAll(errors.errorMessages);

            context.put(ERROR_MSG, errorList);
            renderReport(resp, context);
        }
        else
        {
            // These accumulators are filled across all issues: pending reviewer sets keyed by
            // issue and review, the suggestions, and a counter per reviewer that ranks the
            // reviewer list below.
            final Map<Key, Set<ReviewerData>> incompleteReviewers = new HashMap<Key, Set<ReviewerData>>();
            final List<Suggestion> suggestions = new ArrayList<Suggestion>();
            final Map<ReviewerData, AtomicInteger> reviewerDataMap = new HashMap<ReviewerData, AtomicInteger>();
            for (final JiraIssueData issue : issueData)
            {
                final List<ReviewData> reviews;
                try
                {
                    // The raw List and Set casts here and below are why rawtypes is suppressed on
                    // the class.
                    reviews = (List) impersonationService.doAsUser(jiraBlockersService.getPluginId(), user.getUsername(),
                            () -> searchService.searchForReviews(issue.getJiraKey()));
                }
                catch (final Throwable throwable)
                {
                    throw new IllegalStateException(throwable);
                }
                if (reviews.isEmpty())
                {
                    // An issue with no reviews is flagged only when the optional status parameter
                    // was given and matches the issue status, ignoring case; without that
                    // parameter such issues produce nothing.
                    if (!nullOrEmpty(jiraUnderReviewStatus) && jiraUnderReviewStatus.equalsIgnoreCase(issue.getStatus()))
                    {
                        suggestions.add(new Suggestion(new Key(issue.getJiraKey(), issue.getLink(), null), ERROR, "Issue to be reviewed status, missing a review"));
                    }
                }
                else
                {
                    // For example, a null resolution or "Unresolved" gives false, and any other
                    // value such as "Fixed" gives true.
                    final boolean resolved = (issue.getResolution() != null && !UNRESOLVED.equals(issue.getResolution()));
                    boolean allReviewsClosed = true;
                    boolean allReviewersCompleted = true;
                    for (final ReviewData review : reviews)
                    {
                        final boolean isClosed = review.getState().equals(ReviewData.State.Closed);
                        // Becomes false as soon as one review is not Closed, so it stays true only
                        // when every review of the issue is closed.
                        allReviewsClosed = allReviewsClosed && isClosed;
                        final Set<ReviewerData> reviewers;
                        try
                        {
                            // Pending reviewers are fetched per review, again as the logged-in
                            // user, and a failure here aborts the request in the same way as the
                            // search above.
                            reviewers = (Set) impersonationService.doAsUser(jiraBlockersService.getPluginId(),
                                    user.getUsername(), () -> reviewService.getUncompletedReviewers(review.getPermaId()));
                        }
                        catch (final Throwable throwable)
                        {
                            throw new IllegalStateException(throwable);
                        }
                        if (!reviewers.isEmpty())
                        {
                            allReviewersCompleted = false;
                            // Each entry is keyed by issue key plus review perma id, so one issue
                            // can appear once for each review that still has pending reviewers.
                            incompleteReviewers.put(new Key(issue.getJiraKey(), issue.getLink(), review.getPermaId().getId()),
                                    reviewers);
                            // This call receives reviewerDataMap together with the pending
                            // reviewers, and the counters in that map set the order of the
                            // reviewer list built below.
                            JiraBlockersService.countReviews(reviewerDataMap, reviewers);
                        }
                    }
                    // The three checks are independent. For example, an unresolved issue whose
                    // reviews are all closed and have no pending reviewers gets two warn
                    // suggestions, while an unresolved issue with one open review and no pending
                    // reviewers gets only the "completed by all reviewers" warning.
                    if (resolved && !allReviewsClosed)
                    {
                        suggestions.add(new Suggestion(new Key(issue.getJiraKey(), issue.getLink(), null), ERROR, "Issue resolved, reviews are still open"));
                    }
                    if (!resolved && allReviewsClosed)
                    {
                        suggestions.add(new Suggestion(new Key(issue.getJiraKey(), issue.getLink(), null), WARN, "Issue unresolved, reviews are closed"));
                    }
                    if (!resolved && allReviewersCompleted)
                    {
                        suggestions.add(new Suggestion(new Key(issue.getJiraKey(), issue.getLink(), null), WARN, "Issue unresolved, reviews are completed by all reviewers"));
                    }

                }
            }

            final List<Map.Entry<Key, Set<ReviewerData>>> incomplete = new ArrayList<Map.Entry<Key, Set<ReviewerData>>>(incompleteReviewers.entrySet());
            // Ordering compares Jira keys as plain strings, so "PRJ-10" sorts before "PRJ-9".
            // Entries that share a Jira key keep the arbitrary order in which the HashMap returned
            // them.
            incomplete.sort(Comparator.comparing(o -> o.getKey().getJiraKey()));
            context.put("incomplete", incomplete);

            final List<Map.Entry<ReviewerData, AtomicInteger>> reviewers = new ArrayList<Map.Entry<ReviewerData, AtomicInteger>>(reviewerDataMap.entrySet());
            // Sorts by count in descending order, so the reviewer with the most pending reviews
            // comes first.
            reviewers.sort((o1, o2) -> o2.getValue().get() - o1.getValue().get());

            // List.sort is stable, so suggestions with the same severity keep the order in which
            // the issues were processed.
            suggestions.sort((s1, s2) -> {
                Integer i1 = SEV_ORDER.indexOf(s1.getSeverity());
                Integer i2 = SEV_ORDER.indexOf(s2.getSeverity());
                return i1.compareTo(i2);
            });

            context.put("reviewers", reviewers);
            context.put("suggestions", suggestions);
            context.put("appLink", appLinkId);
            context.put("projectKey", projectKey);
            context.put("version", version);

            renderReport(resp, context);
        }
    }

    private boolean nullOrEmpty(final String s)
    {
        // Only null or zero length count as empty; a value of only spaces passes the check.
        return (s == null || s.length() == 0);
    }

    private Map<String, Object> initVelocityContext(final HttpServletRequest req)
    {
        // These keys are available to the template on every path, including the error and login
        // pages; baseUrl is the servlet context path.
        final Map<String, Object> context = new HashMap<String, Object>();
        context.put("baseUrl", req.getContextPath());
        context.put("pluginKey", "com.atlassian.crucible.jira-blockers-report");
        context.put("servletKey", "jira-blockers-servlet");
        context.put("webItemKey", "jira-blockers-report-tab");
        return context;
    }

    private void renderReport(final HttpServletResponse resp, final Map<String, Object> context)
            throws IOException
    {
        // The content type is set before getWriter is called, because the servlet API ignores a
        // character encoding that is set after the writer has been obtained.
        resp.setContentType(CONTENT_TYPE);
        templateRenderer.render(TEMPLATE, context, resp.getWriter());
    }

    /**
     * Read-only row for the template. The private constructor means only this servlet creates
     * suggestions, and the severity is one of the strings in SEV_ORDER.
     */
    public static class Suggestion
    {
        private Key key;
        private String severity;
        private String message;

        private Suggestion(Key k, String sev, String m)
        {
            key = k;
            severity = sev;
            message = m;
        }

        public String getSeverity()
        {
            return severity;
        }

        public Key getKey()
        {
            return key;
        }

        public String getMessage()
        {
            return message;
        }
    }

    /**
     * Identifies a Jira issue and, for the pending-reviewer table, one review of it; reviewKey is
     * null for issue-level suggestions.
     */
    public static class Key
    {
        private String jiraKey;
        private String jiraLink;
        private String reviewKey;

        private Key(String jiraKey, String jiraLink, String reviewKey)
        {
            this.jiraKey = jiraKey;
            this.jiraLink = jiraLink;
            this.reviewKey = reviewKey;
        }

        public String getJiraKey()
        {
            return jiraKey;
        }

        public String getJiraLink()
        {
            return jiraLink;
        }

        public String getReviewKey()
        {
            return reviewKey;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            // Exact class comparison, so an instance of a subclass never equals a Key.
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            Key key = (Key) o;

            // jiraLink takes no part in equality, so two keys with the same Jira key and review
            // key are equal even when their links differ.
            if (!Objects.equals(jiraKey, key.jiraKey))
            {
                return false;
            }
            if (!Objects.equals(reviewKey, key.reviewKey))
            {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            // Hashes the same two fields that equals compares, which keeps HashMap lookups
            // consistent with equality.
            return Objects.hash(jiraKey, reviewKey);
        }
    }

}
