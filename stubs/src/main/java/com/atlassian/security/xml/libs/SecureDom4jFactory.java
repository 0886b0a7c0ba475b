// Stand-in for the host's XML library: readers that refuse DOCTYPE declarations.
package com.atlassian.security.xml.libs;

import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SecureDom4jFactory
{
    public static SAXReader newSaxReader()
    {
        final SAXReader reader = new SAXReader();
        try
        {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (SAXException e)
        {
            throw new IllegalStateException(e);
        }
        return reader;
    }
}
