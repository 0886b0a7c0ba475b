// Stand-in for the review host's API: work that ImpersonationService runs as another user.
package com.atlassian.crucible.spi.services;

@FunctionalInterface
public interface Operation
{
    Object perform() throws Throwable;
}
