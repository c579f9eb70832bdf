// Stand-in for the template renderer: renders the plugin's Velocity templates from the classpath
// with Velocity 1.7, as Jira does.
package standin;

import com.atlassian.templaterenderer.TemplateRenderer;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import java.io.Writer;
import java.util.Map;
import java.util.Properties;

class Templates implements TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    Templates() {
        Properties settings = new Properties();
        settings.setProperty("resource.loader", "classpath");
        settings.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        settings.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        settings.setProperty("runtime.references.strict", "false");
        engine.init(settings);
    }

    /**
     * Only the given map reaches the template in this stub, while Jira's renderer also adds its
     * own default context objects.
     */
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        engine.getTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName, "UTF-8").merge(new VelocityContext(context), writer);
    }
}
