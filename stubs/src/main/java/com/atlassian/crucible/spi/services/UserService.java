// Stand-in for the review host's API: looks up a user's details.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.UserData;

import java.util.Map;

public class UserService
{
    private final Map<String, String> displayNames;

    public UserService(Map<String, String> displayNames)
    {
        this.displayNames = displayNames;
    }

    public UserData getUser(String userName) throws ServerException
    {
        final String displayName = displayNames.get(userName);
        if (displayName == null)
        {
            throw new ServerException("No such user: " + userName);
        }
        return new UserData(userName, displayName);
    }
}
