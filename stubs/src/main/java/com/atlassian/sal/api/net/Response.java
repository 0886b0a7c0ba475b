// Stand-in for the host's request API: an answer from another server.
package com.atlassian.sal.api.net;

public class Response
{
    private final String body;

    public Response(String body)
    {
        this.body = body;
    }

    public String getResponseBodyAsString()
    {
        return body;
    }
}
