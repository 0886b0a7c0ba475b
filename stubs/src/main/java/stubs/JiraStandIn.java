// Stand-in for the Jira server that the app links talk to: serves its issue search as RSS.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Usage: JiraStandIn port user:password [issues file]. Each line of the issues file is
 * key|project|fixVersion|status|resolution.
 */
public class JiraStandIn
{
    private static final String LITERAL = "\"((?:[^\"\\\\]|\\\\.)*)\"";
    private static final Pattern JQL = Pattern.compile("project = " + LITERAL + " and fixVersion = " + LITERAL);

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]), args[1], Files.readAllLines(Paths.get(args.length > 2 ? args[2] : "stubs/jira-issues.txt")));
    }

    public static HttpServer start(int port, String credentials, List<String> issues) throws IOException
    {
        final String authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sr/jira.issueviews:searchrequest-xml/temp/SearchRequest.xml", exchange -> {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                answer(exchange, 401, DocumentHelper.createElement("error").addText("Log in first"));
                return;
            }
            final Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
            {
                final String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            // Only a query of exactly the form project = "…" and fixVersion = "…" is accepted, and
            // anything else gets a 400 here, whereas Jira parses full JQL with other fields,
            // operators and keyword case.
            final Matcher jql = JQL.matcher(query.get("jqlQuery"));
            if (!jql.matches())
            {
                answer(exchange, 400, DocumentHelper.createElement("error").addText("Unsupported query: " + query.get("jqlQuery")));
                return;
            }
            final String project = unescape(jql.group(1));
            final String version = unescape(jql.group(2));
            if (issues.stream().noneMatch(line -> line.split("\\|")[1].equals(project)))
            {
                answer(exchange, 400, DocumentHelper.createElement("error").addText("The value '" + project + "' does not exist for the field 'project'."));
                return;
            }
            // Each item carries only key, link, status and resolution, while Jira's RSS items also
            // hold fields such as title and summary.
            final Element channel = DocumentHelper.createElement("rss").addElement("channel");
            issues.stream().map(line -> line.split("\\|"))
                    .filter(issue -> issue[1].equals(project) && issue[2].equals(version))
                    .limit(Integer.parseInt(query.get("tempMax")))
                    .forEach(issue -> {
                        final Element item = channel.addElement("item");
                        item.addElement("key").addText(issue[0]);
                        item.addElement("link").addText("http://" + exchange.getRequestHeaders().getFirst("Host") + "/browse/" + issue[0]);
                        item.addElement("status").addText(issue[3]);
                        item.addElement("resolution").addText(issue[4]);
                    });
            answer(exchange, 200, channel.getParent());
        });
        server.start();
        return server;
    }

    // Reverses quoteJql: a backslash takes the next character literally.
    private static String unescape(String literal)
    {
        return literal.replaceAll("\\\\(.)", "$1");
    }

    private static void answer(HttpExchange exchange, int status, Element root) throws IOException
    {
        final byte[] body = root.asXML().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
