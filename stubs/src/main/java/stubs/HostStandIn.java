// Stand-in for the review host that loads the plug-in: its users, reviews and app links, and the
// servlet and REST resource served with Jetty and Jersey.
package stubs;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.crucible.reports.JiraBlockersReportServlet;
import com.atlassian.crucible.reports.JiraBlockersService;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.PluginId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.crucible.spi.services.SearchService;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.security.xml.libs.SecureDom4jFactory;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Usage: HostStandIn port [data file]. Each line of the data file is one of
 * user|name|password|display name,
 * review|perma id|state|linked issue keys|reviewers (name or name:completed, comma-separated),
 * link|id|name|url|user:password (empty when the user must authorise first).
 */
public class HostStandIn
{
    public static void main(String[] args) throws Exception
    {
        start(Integer.parseInt(args[0]), Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/host-data.txt"))).join();
    }

    public static Server start(int port, List<String> data) throws Exception
    {
        final Map<String, String> passwords = new HashMap<>();
        final Map<String, String> displayNames = new HashMap<>();
        final Map<String, List<ReviewData>> reviewsByIssue = new HashMap<>();
        final Map<String, Map<ReviewerData, Boolean>> completedByReview = new HashMap<>();
        final List<ApplicationLink> links = new ArrayList<>();
        for (String line : data)
        {
            final String[] field = line.split("\\|", -1);
            switch (field[0])
            {
                case "user":
                    passwords.put(field[1], field[2]);
                    displayNames.put(field[1], field[3]);
                    break;
                case "review":
                    final ReviewData review = new ReviewData(new PermId(field[1]), ReviewData.State.valueOf(field[2]));
                    for (String jiraKey : field[3].split(","))
                    {
                        reviewsByIssue.computeIfAbsent(jiraKey, k -> new ArrayList<>()).add(review);
                    }
                    final Map<ReviewerData, Boolean> completed = new LinkedHashMap<>();
                    for (String reviewer : field[4].split(","))
                    {
                        completed.put(new ReviewerData(reviewer.split(":")[0]), reviewer.endsWith(":completed"));
                    }
                    completedByReview.put(field[1], completed);
                    break;
                case "link":
                    links.add(new ApplicationLink(new ApplicationId(field[1]), field[2], URI.create(field[3]), field[4].isEmpty() ? null : field[4]));
                    break;
            }
        }
        final UserManager userManager = new UserManager(passwords);
        final UserService userService = new UserService(displayNames);
        final SearchService searchService = new SearchService(reviewsByIssue);
        final ReviewService reviewService = new ReviewService(completedByReview);
        final ImpersonationService impersonationService = new ImpersonationService();
        final ApplicationLinkService applicationLinkService = new ApplicationLinkService(links);

        // The descriptor registers the plug-in, its servlet and its REST resource.
        final Document descriptor = SecureDom4jFactory.newSaxReader().read(HostStandIn.class.getResource("/atlassian-plugin.xml"));
        final PluginId pluginId = new PluginId(descriptor.getRootElement().attributeValue("key"));
        final JiraBlockersReportServlet servlet = new JiraBlockersReportServlet(new TemplateRenderer(), reviewService, searchService,
                userManager, userService, impersonationService, applicationLinkService);
        servlet.setPluginId(pluginId);
        final JiraBlockersService resource = new JiraBlockersService(searchService, reviewService, userManager, userService,
                impersonationService, applicationLinkService);
        resource.setPluginId(pluginId);

        final ServletContextHandler context = new ServletContextHandler();
        // Only the first servlet url-pattern and the first rest element of the descriptor are
        // mounted here, whereas the host registers every module that the descriptor declares.
        context.addServlet(new ServletHolder(servlet), "/plugins/servlet" + descriptor.valueOf("//servlet/url-pattern"));
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(resource))),
                "/rest" + descriptor.valueOf("//rest/@path") + "/" + descriptor.valueOf("//rest/@version") + "/*");
        final Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        return server;
    }
}
