// Stand-in for the host's user API: the user of a request, from its HTTP Basic credentials.
package com.atlassian.sal.api.user;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UserManager
{
    private final Map<String, String> passwords;

    public UserManager(Map<String, String> passwords)
    {
        this.passwords = passwords;
    }

    /**
     * @return the user name, or null (anonymous) when the credentials are missing or wrong
     */
    public String getRemoteUsername(HttpServletRequest request)
    {
        final String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic "))
        {
            return null;
        }
        final String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && pair[1].equals(passwords.get(pair[0])) ? pair[0] : null;
    }

    public UserProfile getRemoteUser(HttpServletRequest request)
    {
        final String username = getRemoteUsername(request);
        return username == null ? null : new UserProfile(username);
    }
}
