// Stand-in for the host's request API: the HTTP methods a request can use.
package com.atlassian.sal.api.net;

public interface Request
{
    enum MethodType
    {
        GET
    }
}
