/*
 * Lazily obtains and caches a JiraDurationUtils. It calls ComponentAccessor's static getter when
 * that method exists at runtime and otherwise falls back to ComponentManager.
 */
package misaza.plugins;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.JiraDurationUtils;

import java.lang.reflect.Method;

public class JiraDurationUtilsFactory {
    private JiraDurationUtils jiraDurationUtils = null;

    /**
     * Retrieving the JiraDurationUtils differs from JIRA versions
     * This method makes it available across different JIRA versions
     */
    public JiraDurationUtils getJiraDurationUtils() {
        // After the first lookup that returns non-null, the cached instance is reused; if both
        // sources return null, the lookup runs again on the next call.
        if (jiraDurationUtils == null) {

            // Reflection checks by name among the public methods, so the direct call below runs
            // only when the method is present.
            Method[] methods = ComponentAccessor.class.getMethods();

            for(Method method : methods){
                if (method.getName().equals("getJiraDurationUtils")) {
                    jiraDurationUtils = ComponentAccessor.getJiraDurationUtils();
                    break;
                }
            }

            // Also covers the case where the ComponentAccessor getter exists but returned null.
            if (jiraDurationUtils == null) {
                jiraDurationUtils = ComponentManager.getInstance().getJiraDurationUtils();
            }

        }
        return jiraDurationUtils;
    }
}
