package com.atlassian.crucible.reports;

/**
 * An error in one request field: the field's name and the message.
 */
public class JaxbError
{
    public String field;
    public String error;

    private JaxbError()
    {
    }

    public JaxbError(String field, String error)
    {
        this.field = field;
        this.error = error;
    }
}
