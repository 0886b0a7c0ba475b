/*
 * Wraps the app links in an XML root element; the constructor copies the given collection into a
 * new list, so later changes to the source are not seen.
 */
package com.atlassian.crucible.reports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AppLinkDetailsCollection
{
    public List<AppLinkDetails> appLinks;

    private AppLinkDetailsCollection()
    {
    }

    public AppLinkDetailsCollection(Collection<AppLinkDetails> appLinks)
    {
        this.appLinks = new ArrayList<AppLinkDetails>(appLinks);
    }
}
