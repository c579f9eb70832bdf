// Stand-in Jira host: the plugin system. Reads atlassian-plugin.xml, creates each module's class with
// constructor injection from the host's components and registers it where Jira would.
package standin;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.plugin.report.impl.AbstractReport;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.servlet.http.HttpServlet;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

/**
 * Reads the descriptor once in load: i18n resources go into Services.I18N first, then loadModule
 * dispatches each child element by tag name, builds the module with create and files it either in
 * this loader's maps and lists or in the Jira host's registries. create fills every constructor
 * parameter from Jira.getComponent. load overwrites the static pluginKey, so complete module keys
 * use the key of the last descriptor read. Upgrade tasks end sorted by build number.
 */
public class PluginLoader {
    static String pluginKey = "misaza.plugins.epicSumUp";

    public String restPath;
    public final Map<String, Object> restResources = new LinkedHashMap<String, Object>();
    public final Map<String, HttpServlet> servlets = new LinkedHashMap<String, HttpServlet>();
    public final List<WebPanel> webPanels = new ArrayList<WebPanel>();
    public final Map<String, AbstractReport> reports = new LinkedHashMap<String, AbstractReport>();
    public final List<PluginUpgradeTask> upgradeTasks = new ArrayList<PluginUpgradeTask>();

    public static class WebPanel {
        public final String key;
        public final AbstractJiraContextProvider contextProvider;
        public final String template;

        WebPanel(String key, AbstractJiraContextProvider contextProvider, String template) {
            this.key = key;
            this.contextProvider = contextProvider;
            this.template = template;
        }
    }

    /** Loads the plugin whose descriptor is atlassian-plugin.xml on the classpath. */
    public static PluginLoader load(Jira jira) throws Exception {
        PluginLoader plugin = new PluginLoader();
        try (InputStream descriptor = PluginLoader.class.getResourceAsStream("/atlassian-plugin.xml")) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement();
            pluginKey = root.getAttribute("key");
            // i18n first: module constructors may read text
            for (Element resource : children(root, "resource")) {
                if ("i18n".equals(resource.getAttribute("type"))) {
                    try (InputStream text = PluginLoader.class.getResourceAsStream("/" + resource.getAttribute("location").replace('.', '/') + ".properties")) {
                        Services.I18N.load(new java.io.InputStreamReader(text, "UTF-8"));
                    }
                }
            }
            for (Element module : children(root, null)) {
                plugin.loadModule(jira, module);
            }
        }
        plugin.upgradeTasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        return plugin;
    }

    private void loadModule(Jira jira, Element module) throws Exception {
        String key = module.getAttribute("key");
        String completeKey = pluginKey + ":" + key;
        switch (module.getTagName()) {
            case "customfield-type": {
                CustomFieldType type = (CustomFieldType) create(jira, moduleClass(module));
                type.init(new CustomFieldTypeModuleDescriptor(completeKey, view(module)));
                jira.customFieldTypes.put(completeKey, type);
                break;
            }
            case "customfield-searcher":
                jira.customFieldSearchers.put(completeKey, moduleClass(module));
                break;
            case "jql-function": {
                AbstractJqlFunction function = (AbstractJqlFunction) create(jira, moduleClass(module));
                String name = text(module, "fname");
                function.init(new JqlFunctionModuleDescriptor(name));
                jira.getComponent(Search.class).functions.put(name.toLowerCase(), function);
                break;
            }
            case "web-panel": {
                // Only the context provider and the view resource are read; conditions, location
                // and weight, which Jira uses to decide whether and where a panel shows, are
                // ignored.
                Element provider = children(module, "context-provider").get(0);
                webPanels.add(new WebPanel(key, (AbstractJiraContextProvider) create(jira, Class.forName(provider.getAttribute("class"))), view(module)));
                break;
            }
            case "servlet":
                servlets.put(text(module, "url-pattern"), (HttpServlet) create(jira, moduleClass(module)));
                break;
            case "report":
                reports.put(key, (AbstractReport) create(jira, moduleClass(module)));
                break;
            case "rest":
                restPath = module.getAttribute("path") + "/" + module.getAttribute("version");
                for (Element packageElement : children(module, "package")) {
                    for (Class<?> resource : classesIn(packageElement.getTextContent().trim())) {
                        if (resource.isAnnotationPresent(Path.class)) {
                            restResources.put(resource.getAnnotation(Path.class).value().replaceAll("^/|/$", ""), create(jira, resource));
                        }
                    }
                }
                break;
            case "component":
                // Only components declaring PluginUpgradeTask are kept, and no component becomes
                // available to later constructors through getComponent, unlike Jira, where a
                // component module can be injected into the plugin's other modules.
                for (Element componentInterface : children(module, "interface")) {
                    if (componentInterface.getTextContent().trim().equals(PluginUpgradeTask.class.getName())) {
                        upgradeTasks.add((PluginUpgradeTask) create(jira, moduleClass(module)));
                    }
                }
                break;
            // Other module types, such as web items, are skipped, whereas Jira loads every module
            // type it knows.
            default:
                break;
        }
    }

    /** Creates the class with its widest constructor, each parameter a host component (as Jira's injection does). */
    public static Object create(Jira jira, Class<?> type) {
        Constructor<?> widest = null;
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (widest == null || constructor.getParameterCount() > widest.getParameterCount()) {
                widest = constructor;
            }
        }
        Object[] arguments = new Object[widest.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> parameterType = widest.getParameterTypes()[i];
            arguments[i] = jira.getComponent(parameterType);
            if (arguments[i] == null) {
                throw new IllegalStateException("No component of type " + parameterType.getName() + " for " + type.getName());
            }
        }
        try {
            widest.setAccessible(true);
            return widest.newInstance(arguments);
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Could not create " + type.getName(), exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create " + type.getName(), exception);
        }
    }

    private static Class<?> moduleClass(Element module) throws ClassNotFoundException {
        return Class.forName(module.getAttribute("class"));
    }

    private static String view(Element module) {
        for (Element resource : children(module, "resource")) {
            if ("view".equals(resource.getAttribute("name"))) {
                return resource.getAttribute("location");
            }
        }
        return null;
    }

    private static String text(Element element, String child) {
        return children(element, child).get(0).getTextContent().trim();
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && (tagName == null || ((Element) nodes.item(i)).getTagName().equals(tagName))) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    private static List<Class<?>> classesIn(String packageName) throws Exception {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        String path = packageName.replace('.', '/');
        Enumeration<URL> urls = PluginLoader.class.getClassLoader().getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            List<String> names = new ArrayList<String>();
            if (url.getProtocol().equals("jar")) {
                Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
                        names.add(name.substring(path.length() + 1));
                    }
                }
            } else {
                String[] files = new File(url.toURI()).list();
                for (String file : files == null ? new String[0] : files) {
                    names.add(file);
                }
            }
            for (String name : names) {
                if (name.endsWith(".class") && !name.contains("$")) {
                    classes.add(Class.forName(packageName + "." + name.substring(0, name.length() - 6)));
                }
            }
        }
        return classes;
    }
}
