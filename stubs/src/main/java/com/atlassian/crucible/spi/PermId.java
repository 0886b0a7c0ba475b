// Stand-in for the review host's API: a review's permanent id, such as CR-1.
package com.atlassian.crucible.spi;

public class PermId
{
    private final String id;

    public PermId(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
