// Stand-in for the review host's API: a reviewer, equal to another by user name.
package com.atlassian.crucible.spi.data;

public class ReviewerData
{
    private final String userName;

    public ReviewerData(String userName)
    {
        this.userName = userName;
    }

    public String getUserName()
    {
        return userName;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ReviewerData && userName.equals(((ReviewerData) o).userName);
    }

    @Override
    public int hashCode()
    {
        return userName.hashCode();
    }
}
