// Stand-in for the review host's API: a service call failed on the server.
package com.atlassian.crucible.spi.services;

public class ServerException extends Exception
{
    public ServerException(String message)
    {
        super(message);
    }
}
