// Stand-in for the host's request API: a request to another server failed.
package com.atlassian.sal.api.net;

public class ResponseException extends Exception
{
    public ResponseException(Throwable cause)
    {
        super(cause);
    }
}
