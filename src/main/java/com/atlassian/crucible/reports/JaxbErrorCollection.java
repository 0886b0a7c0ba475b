package com.atlassian.crucible.reports;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The entity of every 400 and 500 answer: errors in request fields, then general messages.
 */
@XmlRootElement
public class JaxbErrorCollection
{
    public List<JaxbError> errors = new ArrayList<JaxbError>();
    public List<String> errorMessages = new ArrayList<String>();

    public void addError(String field, String message)
    {
        errors.add(new JaxbError(field, message));
    }

    public void addErrorMessage(String message)
    {
        errorMessages.add(message);
    }
}
