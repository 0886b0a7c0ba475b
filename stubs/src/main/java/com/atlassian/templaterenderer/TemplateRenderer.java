// Stand-in for the host's template renderer: Velocity, with templates from the classpath.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class TemplateRenderer
{
    private final VelocityEngine engine = new VelocityEngine();

    public TemplateRenderer()
    {
        engine.setProperty("resource.loaders", "classpath");
        engine.setProperty("resource.loader.classpath.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        engine.setProperty("event_handler.reference_insertion.class", "org.apache.velocity.app.event.implement.EscapeHtmlReference");
        engine.init();
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException
    {
        engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
    }
}
