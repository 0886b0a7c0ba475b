// Stand-in for the host's app link API: what a caller does with the linked server's answer.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkResponseHandler<R>
{
    R credentialsRequired(Response response) throws ResponseException;

    R handle(Response response) throws ResponseException;
}
