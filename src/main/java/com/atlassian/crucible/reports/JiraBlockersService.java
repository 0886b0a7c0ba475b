/*
 * Serves a REST report of which Crucible reviewers still hold uncompleted reviews tied to the Jira
 * issues of one project and fix version. getData calls makeRequest, which uses checkArgs to check
 * the user and resolve the application link. It then runs a JQL search through Jira's XML issue
 * view and parses each returned item into JiraIssueData. Next, acting as the requesting user, it
 * searches reviews by each issue key and tallies uncompleted reviewers with countReviews. If Jira
 * needs the user to authorise the link, the authorisation URL is returned instead, and every
 * response carries the shared noCache header.
 */
package com.atlassian.crucible.reports;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.crucible.spi.PluginId;
import com.atlassian.crucible.spi.PluginIdAware;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.Operation;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.crucible.spi.services.SearchService;
import com.atlassian.crucible.spi.services.ServerException;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.security.xml.libs.SecureDom4jFactory;

import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class JiraBlockersService implements PluginIdAware
{
    private final SearchService searchService;
    private final ReviewService reviewService;
    private final UserManager userManager;
    private final UserService userService;
    private final ApplicationLinkService applicationLinkService;
    private final ImpersonationService impersonationService;
    // Not final because it arrives after construction through setPluginId; getData hands it to
    // doAsUser.
    private PluginId pluginId;

    // Built once in the constructor and attached to every response so clients always refetch the
    // report or the validation result.
    private final CacheControl noCache;

    // Outcome of makeRequest that getData branches on: CREDS means the authorisation URL was
    // filled in, DATA means issues were collected, and ERROR means messages were added to the
    // error collection.
    enum ResponseType
    {
        CREDS, DATA, ERROR
    }

    // These names serve both as query parameter names and as field keys in the error collection,
    // so a client can tie an error to the input that caused it.
    static final String APPLINK = "appLink";
    static final String PROJECT_KEY = "projectKey";
    static final String VERSION= "version";
    static final String JIRA_REVIEW_STATUS = "jiraReviewStatus";

    @Autowired
    public JiraBlockersService(SearchService searchService, ReviewService reviewService, UserManager userManager, UserService userService, ImpersonationService impersonationService, ApplicationLinkService applicationLinkService)
    {
        this.searchService = searchService;
        this.reviewService = reviewService;
        this.userManager = userManager;
        this.userService = userService;
        this.impersonationService = impersonationService;
        this.applicationLinkService = applicationLinkService;

        this.noCache = new CacheControl();
        noCache.setNoCache(true);
    }

    @GET
    @Path("getAllJiraAppLinks")
    public Response getAllJiraLinks()
    {
        Collection<AppLinkDetails> linkNames = new ArrayList<AppLinkDetails>();
        Iterable<ApplicationLink> jiraLinks = applicationLinkService.getApplicationLinks(JiraApplicationType.class);
        // An empty link list is reported as a 400 with an error under the appLink key rather than
        // as an empty collection.
        if (!jiraLinks.iterator().hasNext())
        {
            JaxbErrorCollection errors = new JaxbErrorCollection();
            errors.addError(APPLINK, "No application links configured");
            return Response.status(Response.Status.BAD_REQUEST).entity(errors).cacheControl(noCache).build();
        }
        for (ApplicationLink link : jiraLinks)
        {
            // The id's string form is what clients later send back as the appLink parameter, which
            // checkArgs parses into an ApplicationId again.
            linkNames.add(new AppLinkDetails(link.getName(), link.getId().get()));
        }

        return Response.ok(new AppLinkDetailsCollection(linkNames)).cacheControl(noCache).build();
    }

    /**
     * Validate admin preferences, but ignore the JIRA review status field.
     * @param request used to get logged in user
     * @return Response indicating if admin preferences are valid.
     */
    @GET
    @Path("validate")
    public Response validatePrefs(@Context HttpServletRequest request,
                                @DefaultValue("") @QueryParam(APPLINK) String appLinkId,
                                @DefaultValue("") @QueryParam(PROJECT_KEY) String projectKey,
                                @DefaultValue("") @QueryParam(VERSION) String version)
    {
        JaxbErrorCollection errors = new JaxbErrorCollection();
        // Only the user and the application link are checked here; projectKey and version are
        // first exercised when generate runs the Jira query.
        ApplicationLink appLink = checkArgs(userManager.getRemoteUsername(request), appLinkId, errors);
        if (appLink == null)
            return Response.status(Response.Status.BAD_REQUEST).entity(errors).cacheControl(noCache).build();
        return Response.ok().cacheControl(noCache).build();
    }

    @GET
    @Path("generate")
    public Response getData(@Context HttpServletRequest request,
                                @DefaultValue("") @QueryParam(APPLINK) String appLinkId,
                                @DefaultValue("") @QueryParam(PROJECT_KEY) String projectKey,
                                @DefaultValue("") @QueryParam(VERSION) String version)
    {
        JaxbErrorCollection errors = new JaxbErrorCollection();
        // credentialsRequiredData and issueData are out parameters that makeRequest fills,
        // depending on which status it returns.
        final CredentialsRequiredData credentialsRequiredData = new CredentialsRequiredData();
        List<JiraIssueData> issueData = new LinkedList<JiraIssueData>();
        String user = userManager.getRemoteUsername(request);

        ResponseType status = makeRequest(user, appLinkId, projectKey, version, issueData, credentialsRequiredData, errors);

        // make request to crucible to generate report
        if (status == ResponseType.DATA)
        {
            final Map<ReviewerData, AtomicInteger> reviewerDataMap = new HashMap<ReviewerData, AtomicInteger>();
            try
            {
                // The review searches run as the requesting user, under this plugin's id.
                impersonationService.doAsUser(pluginId, user, new Operation(){
                    public Object perform() throws Throwable
                    {
                        for (JiraIssueData issue : issueData)
                        {
                            // Each issue key is used as a search term, and every review found adds
                            // one per uncompleted reviewer. For example, reviewer A open on two
                            // reviews for PROJ-1 and one for PROJ-2 ends with a count of 3, and a
                            // review matched by two keys is counted twice.
                            for (ReviewData reviewData : searchService.searchForReviews(issue.getJiraKey()))
                            {
                                countReviews(reviewerDataMap, reviewService.getUncompletedReviewers(reviewData.getPermaId()));
                            }
                        }
                        return null;
                    }
                });
            }
            catch (Throwable throwable)
            {
                // Any failure inside the operation, including service exceptions, escapes as an
                // unchecked exception instead of becoming an error response.
                throw new IllegalStateException(throwable);
            }

            final JiraBlockersData jiraBlockersData;
            try
            {
                jiraBlockersData = new JiraBlockersData(reviewerDataMap, userService);
            }
            catch (ServerException se)
            {
                // A ServerException while building the result becomes a 500 carrying its localized
                // message.
                errors.addErrorMessage(se.getLocalizedMessage());
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errors).cacheControl(noCache).build();
            }

            return Response.ok(jiraBlockersData).cacheControl(noCache).build();
        }
        else if (status == ResponseType.CREDS)
        {
            // The credentials case answers 200 with the authorisation URL, so the client can send
            // the user to authorise the link instead of treating it as a failure.
            return Response.ok(credentialsRequiredData).cacheControl(noCache).build();
        }
        else
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(errors).cacheControl(noCache).build();
        }
    }

    // Returns a status and fills exactly one out parameter to match it: issueData for DATA,
    // credentialsRequiredData for CREDS, or errors for ERROR.
    ResponseType makeRequest(String user, String appLinkId, String projectKey, String version,
                              List<JiraIssueData> issueData, CredentialsRequiredData credentialsRequiredData, JaxbErrorCollection errors)
    {
        ApplicationLink appLink = checkArgs(user, appLinkId, errors);
        if (appLink == null)
            return ResponseType.ERROR;

        ApplicationLinkRequestFactory requestFactory = appLink.createAuthenticatedRequestFactory();
        String jqlQuery;
        try
        {
            // Both values are quoted first and the whole JQL is then URL-encoded as one query
            // value. For example, ABC and 1.0 become project = "ABC" and fixVersion = "1.0", which
            // is sent as project+%3D+%22ABC%22+and+fixVersion+%3D+%221.0%22.
            jqlQuery = URLEncoder.encode("project = " + quoteJql(projectKey) + " and fixVersion = " + quoteJql(version), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            errors.addErrorMessage("UTF-8 encoding not supported on your system");
            return ResponseType.ERROR;
        }

        // tempMax caps the search at 1000 issues, so issues beyond that do not enter the report.
        String requestURI = "/sr/jira.issueviews:searchrequest-xml/temp/SearchRequest.xml?jqlQuery=" + jqlQuery + "&tempMax=1000";
        ApplicationLinkRequest request;
        try
        {
            request = requestFactory.createRequest(Request.MethodType.GET, requestURI);
        }
        catch (CredentialsRequiredException e)
        {
            // This is one of two credential paths; the other is the null body handled just after
            // execute.
            return credsRequired(credentialsRequiredData, e.getAuthorisationURI());
        }

        final String responseBody;
        try
        {
            responseBody = request.execute(new ApplicationLinkResponseHandler<String>()
            {
                public String credentialsRequired(com.atlassian.sal.api.net.Response response) throws ResponseException
                {
                    // A null here marks the credentials case; the check after execute turns it
                    // into CREDS using the factory's authorisation URI.
                    return null;
                }

                public String handle(com.atlassian.sal.api.net.Response response) throws ResponseException
                {
                    return response.getResponseBodyAsString();
                }
            });

            if (responseBody == null)
                return credsRequired(credentialsRequiredData, requestFactory.getAuthorisationURI());
        }
        catch (ResponseException e)
        {
            errors.addErrorMessage("Request to Jira instance threw a ResponseException");
            return ResponseType.ERROR;
        }

        SAXReader xmlReader = SecureDom4jFactory.newSaxReader();
        Reader in = new StringReader(responseBody);

        Document result;
        try
        {
            result = xmlReader.read(in);
            // Jira can answer with an error document; its root text is passed back to the client
            // as the message.
            if ("error".equals(result.getRootElement().getName()))
            {
                errors.addErrorMessage(result.getRootElement().getText());
                return ResponseType.ERROR;
            }
        }
        catch (DocumentException e)
        {
            // A body that does not parse is reported against the projectKey field.
            errors.addError(PROJECT_KEY, "Invalid project or version value.");
            return ResponseType.ERROR;
        }

        // Each rss/channel/item element becomes one JiraIssueData. With no items the status is
        // still DATA, and the report is simply empty.
        for (Node n : result.selectNodes("rss/channel/item"))
        {
            issueData.add(new JiraIssueData(n.valueOf("key"), n.valueOf("link"), n.valueOf("resolution"), n.valueOf("status")));
        }
        return ResponseType.DATA;
    }

    // Quotes a value as a JQL string literal so it cannot alter the query.
    private static String quoteJql(String value)
    {
        // Backslashes are escaped before quotes so that the backslashes added for quotes are not
        // doubled again. For example, ab"c becomes "ab\"c", and a null value becomes the literal
        // text "null".
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // Returns the resolved link, or null after adding an error; callers must stop on null. An
    // empty user fails first with "Invalid user", and a malformed id or an uninstalled link type
    // is reported under the appLink key.
    private ApplicationLink checkArgs(String user, String appLinkId, JaxbErrorCollection errors)
    {
        if (StringUtils.isEmpty(user))
        {
            errors.addErrorMessage("Invalid user");
            return null;
        }

        try
        {
            return applicationLinkService.getApplicationLink(new ApplicationId(appLinkId));
        }
        catch (IllegalArgumentException iae)
        {
            errors.addError(APPLINK, iae.getMessage());
            return null;
        }
        catch (TypeNotInstalledException tnie)
        {
            errors.addError(APPLINK, tnie.getMessage());
            return null;
        }
    }

    private ResponseType credsRequired(CredentialsRequiredData credentialsRequiredData, URI authorisationURI)
    {
        credentialsRequiredData.setUrl(authorisationURI.toString());
        return ResponseType.CREDS;
    }

    // The map is keyed by ReviewerData, so counting relies on its equality. The AtomicInteger
    // serves as a mutable counter, so an existing entry is bumped in place without a second put.
    // For example, {A:1} merged with {A, B} gives {A:2, B:1}.
    static void countReviews(Map<ReviewerData, AtomicInteger> reviewerDataMap, Set<ReviewerData> newReviewerDataCollection)
    {
        for (ReviewerData reviewerData : newReviewerDataCollection)
        {
            AtomicInteger n = reviewerDataMap.get(reviewerData);
            if (n == null)
            {
                n = new AtomicInteger(0);
                reviewerDataMap.put(reviewerData, n);
            }
            n.incrementAndGet();
        }
    }    

    // Part of PluginIdAware; the stored id is what getData passes to doAsUser.
    public void setPluginId(PluginId pluginId) {
        this.pluginId = pluginId;
    }

    public PluginId getPluginId() {
        return pluginId;
    }

}
