// Stand-in for the review host's API: a review and its state.
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

public class ReviewData
{
    public enum State
    {
        Review, Closed
    }

    private final PermId permaId;
    private final State state;

    public ReviewData(PermId permaId, State state)
    {
        this.permaId = permaId;
        this.state = state;
    }

    public PermId getPermaId()
    {
        return permaId;
    }

    public State getState()
    {
        return state;
    }
}
