// Stand-in for the host's app link API: one HTTP request to the linked server, with Basic credentials.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ApplicationLinkRequest
{
    private final Request.MethodType methodType;
    private final URI uri;
    private final String credentials;

    ApplicationLinkRequest(Request.MethodType methodType, URI uri, String credentials)
    {
        this.methodType = methodType;
        this.uri = uri;
        this.credentials = credentials;
    }

    /**
     * Sends the request; a 401 answer goes to the handler's credentialsRequired, any other to its handle.
     */
    public <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException
    {
        final HttpResponse<String> answer;
        try
        {
            // This stub always sends the link's stored user and password as Basic authentication,
            // where the real request authenticates in whatever way the link is configured.
            answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri)
                    .method(methodType.name(), HttpRequest.BodyPublishers.noBody())
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                    .build(), HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e)
        {
            throw new ResponseException(e);
        }
        final Response response = new Response(answer.body());
        return answer.statusCode() == 401 ? handler.credentialsRequired(response) : handler.handle(response);
    }
}
