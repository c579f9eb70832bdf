// Stand-in for com.atlassian.templaterenderer.TemplateRenderer: renders the plugin's Velocity templates.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
