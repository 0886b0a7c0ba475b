/*
 * Starts a Jira server loaded with the issues file, a server that answers anything with non-XML
 * text, and a port that nothing listens on, then starts the host with its data file rewritten to
 * that Jira plus three app links aimed at these failures. Each test sends HTTP GETs, with or
 * without Basic credentials, to the report servlet or the REST resource and checks the status and
 * body. All servers are static, built once in start before any test and stopped in stop after the
 * last one.
 */
package com.atlassian.crucible.reports;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.HostStandIn;
import stubs.JiraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the plug-in in the stand-in host, with its default data, against the Jira stand-in.
 */
public class JiraBlockersReportTest
{
    private static final String LINK = "6f0c5f2e-8a4b-4c1d-9e3f-2b7a1d0c9e51";
    private static final String UNAUTHORISED_LINK = "0d9e8c7b-6a5f-4e3d-8c2b-1a0f9e8d7c6b";
    private static final String WRONG_CREDENTIALS_LINK = "11111111-1111-4111-8111-111111111111";
    private static final String NOT_XML_LINK = "22222222-2222-4222-8222-222222222222";
    private static final String CLOSED_PORT_LINK = "33333333-3333-4333-8333-333333333333";
    private static final String REPORT = "/plugins/servlet/jira-blockers-report";
    private static final String REST = "/rest/jira-blockers/1.0/";
    private static final String ALICE = "alice:alice-pw";

    private static HttpServer jira;
    private static HttpServer notXml;
    private static String jiraUrl;
    private static List<String> data;
    private static Server host;

    @BeforeClass
    public static void start() throws Exception
    {
        // The server picks its own port, and the port is read back from it on the next line.
        jira = JiraStandIn.start(0, "jira:jira-pw", Files.readAllLines(Paths.get("stubs/jira-issues.txt")));
        jiraUrl = "http://localhost:" + jira.getAddress().getPort();
        // Port 0 lets the JDK pick a free port; every request gets 200 with a body that is not
        // XML.
        notXml = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        notXml.createContext("/", exchange -> {
            // A length of 0 makes the JDK send the body chunked, since its size is not declared.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("not xml".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        notXml.start();
        final int closedPort;
        // Binding to port 0 and closing the socket on leaving the try leaves a free port that
        // nothing listens on, so requests through the closed-port link fail to connect.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        // Every link in the default data points at the fixed Jira URL of the file, which is
        // replaced with the running Jira's URL so those links reach it.
        data = Files.readAllLines(Paths.get("stubs/host-data.txt")).stream()
                .map(line -> line.replace("http://localhost:8091", jiraUrl)).collect(Collectors.toList());
        // The password does not match the one the Jira server was started with.
        data.add("link|" + WRONG_CREDENTIALS_LINK + "|Wrong credentials|" + jiraUrl + "|jira:wrong");
        data.add("link|" + NOT_XML_LINK + "|Not XML|http://localhost:" + notXml.getAddress().getPort() + "|jira:jira-pw");
        data.add("link|" + CLOSED_PORT_LINK + "|Closed port|http://localhost:" + closedPort + "|jira:jira-pw");
        host = HostStandIn.start(0, data);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        host.stop();
        notXml.stop(0);
        jira.stop(0);
    }

    @Test
    public void reportPageShowsSuggestionsIncompleteReviewsAndReviewerCounts() throws Exception
    {
        // The review status parameter turns on the check that flags issues in that status lacking
        // a review; text() strips the tags, so the assertions read the page as plain words.
        final String page = text(get(host, REPORT + query(LINK, "CRF", "1.0") + "&jiraReviewStatus=In+Review", ALICE).body());
        // errors before warnings, each in issue order
        assertTrue(page, page.contains("error CRF-1 Issue resolved, reviews are still open"
                + " error CRF-4 Issue to be reviewed status, missing a review"
                + " warn CRF-2 Issue unresolved, reviews are closed"
                + " warn CRF-3 Issue unresolved, reviews are completed by all reviewers"));
        // Each issue is listed with its reviews and their uncompleted reviewers.
        assertTrue(page, page.contains("Reviewers CRF-1 CR-1 alice CRF-2 CR-2 alice bob Reviewers"));
        // Reviewers with open reviews, with their counts, highest first.
        assertTrue(page, page.contains("Open reviews alice 2 bob 1 "));
    }

    @Test
    public void getAllJiraAppLinksListsNamesAndIds() throws Exception
    {
        final String body = get(host, REST + "getAllJiraAppLinks", null).body();
        // The link without credentials is listed too; the list does not depend on whether a user
        // has authorised it.
        assertTrue(body, body.contains("{\"name\":\"Jira\",\"id\":\"" + LINK + "\"}"));
        assertTrue(body, body.contains("{\"name\":\"Jira (not authorised)\",\"id\":\"" + UNAUTHORISED_LINK + "\"}"));
    }

    @Test
    public void validateAcceptsKnownLink() throws Exception
    {
        assertEquals(200, get(host, REST + "validate?appLink=" + LINK, ALICE).statusCode());
    }

    @Test
    public void generateCountsEachReviewersOpenReviews() throws Exception
    {
        // The exact JSON of JiraBlockersData: alice first because her count of 2 is higher than
        // bob's 1.
        assertEquals("{\"reviewers\":[{\"userName\":\"alice\",\"displayName\":\"Alice Archer\",\"count\":2},"
                + "{\"userName\":\"bob\",\"displayName\":\"Bob Baker\",\"count\":1}]}",
                get(host, REST + "generate" + query(LINK, "CRF", "1.0"), ALICE).body());
    }

    @Test
    public void issueWithoutReviewIsFlaggedOnlyWhenReviewStatusIsGiven() throws Exception
    {
        // The same report as the first test but without jiraReviewStatus, so CRF-4 is not flagged,
        // while CRF-3 still is.
        final String page = text(get(host, REPORT + query(LINK, "CRF", "1.0"), ALICE).body());
        assertTrue(page, page.contains("CRF-3"));
        assertFalse(page, page.contains("CRF-4"));
    }

    @Test
    public void servletChecksLoginThenReportsOnlyTheFirstMissingParameter() throws Exception
    {
        // No Authorization header, so the user is anonymous and no form options are rendered.
        final String anonymous = get(host, REPORT + query(LINK, "CRF", "1.0"), null).body();
        assertTrue(anonymous, anonymous.contains("Log in to see this report."));
        assertFalse(anonymous, anonymous.contains("<option"));

        // With every parameter missing, only the app link message appears, not the project key
        // one.
        final String noParameters = get(host, REPORT, ALICE).body();
        assertTrue(noParameters, noParameters.contains("Select a Jira app link Id."));
        assertFalse(noParameters, noParameters.contains("Enter a Jira project key."));

        // The version message comes with the form still listing the other links and keeping the
        // entered project key.
        final String noVersion = get(host, REPORT + "?appLink=" + LINK + "&projectKey=CRF", ALICE).body();
        assertTrue(noVersion, noVersion.contains("Enter a version number."));
        assertTrue(noVersion, noVersion.contains("value=\"" + UNAUTHORISED_LINK + "\""));
        assertTrue(noVersion, noVersion.contains("name=\"projectKey\" value=\"CRF\""));
    }

    @Test
    public void credentialsAreRequiredWithoutThemAndOnA401() throws Exception
    {
        // The authorisation URL is the linked Jira's URL plus the authorise path; the link without
        // credentials and the link with the wrong password must both give it.
        final String authorise = "{\"url\":\"" + jiraUrl + "/plugins/servlet/applinks/authorize\"}";
        assertEquals(authorise, get(host, REST + "generate" + query(UNAUTHORISED_LINK, "CRF", "1.0"), ALICE).body());
        assertEquals(authorise, get(host, REST + "generate" + query(WRONG_CREDENTIALS_LINK, "CRF", "1.0"), ALICE).body());
    }

    @Test
    public void jiraAnswersThatAreNoReportBecomeErrors() throws Exception
    {
        // the value reaches Jira as one literal, and Jira's error text is passed on
        final HttpResponse<String> unknownProject = get(host, REST + "generate" + query(LINK, "A\"B\\C", "1.0"), ALICE);
        assertEquals(400, unknownProject.statusCode());
        assertTrue(unknownProject.body(), unknownProject.body().contains("[\"The value 'A\\\"B\\\\C' does not exist for the field 'project'.\"]"));

        // An answer that cannot be parsed as XML is reported as an error on the projectKey field.
        final String notXmlAnswer = get(host, REST + "generate" + query(NOT_XML_LINK, "CRF", "1.0"), ALICE).body();
        assertTrue(notXmlAnswer, notXmlAnswer.contains("{\"field\":\"projectKey\",\"error\":\"Invalid project or version value.\"}"));

        // A connection that fails on the closed port is reported as a general message naming
        // ResponseException.
        final String failed = get(host, REST + "generate" + query(CLOSED_PORT_LINK, "CRF", "1.0"), ALICE).body();
        assertTrue(failed, failed.contains("[\"Request to Jira instance threw a ResponseException\"]"));
    }

    @Test
    public void resourceAnswersErrors() throws Exception
    {
        final ApplicationLinkService noLinks = new ApplicationLinkService(Collections.emptyList());
        // The service is built directly with only a link service that holds no links, and listing
        // links is expected to answer 400.
        assertEquals(400, new JiraBlockersService(null, null, null, null, null, noLinks).getAllJiraLinks().getStatus());

        // foo is not a UUID, and the answer is expected to be a 400 naming the appLink field.
        final HttpResponse<String> badLink = get(host, REST + "validate?appLink=foo", ALICE);
        assertEquals(400, badLink.statusCode());
        assertTrue(badLink.body(), badLink.body().contains("{\"field\":\"appLink\""));

        // A second host without bob's user line; bob is still a reviewer in the review lines, so
        // looking up his details fails and a 500 is expected.
        final Server withoutBob = HostStandIn.start(0, data.stream().filter(line -> !line.startsWith("user|bob|")).collect(Collectors.toList()));
        try
        {
            final HttpResponse<String> lookupFailed = get(withoutBob, REST + "generate" + query(LINK, "CRF", "1.0"), ALICE);
            assertEquals(500, lookupFailed.statusCode());
            assertTrue(lookupFailed.body(), lookupFailed.body().contains("[\"No such user: bob\"]"));
        }
        finally
        {
            // Stopped in finally so that a failed assertion does not leave this server running.
            withoutBob.stop();
        }
    }

    private static String query(String appLink, String projectKey, String version)
    {
        // Only the project key is encoded; the app link ids and versions used here contain no
        // characters that need it.
        return "?appLink=" + appLink + "&projectKey=" + URLEncoder.encode(projectKey, StandardCharsets.UTF_8) + "&version=" + version;
    }

    private static HttpResponse<String> get(Server server, String path, String credentials) throws Exception
    {
        // Each call asks for JSON and uses a new client; a null credentials argument sends the
        // request anonymously.
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getURI().getPort() + path))
                .header("Accept", "application/json");
        if (credentials != null)
        {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    // The page's text, without tags, its white space folded.
    private static String text(String page)
    {
        // Each tag becomes a space and each run of white space becomes one space; for example,
        // "<b>alice</b>\n 2" becomes " alice 2".
        return page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }
}
