// Stand-in for the host's user API: the logged-in user.
package com.atlassian.sal.api.user;

public class UserProfile
{
    private final String username;

    public UserProfile(String username)
    {
        this.username = username;
    }

    public String getUsername()
    {
        return username;
    }
}
