// Stand-in for Jira's legacy com.atlassian.jira.ComponentManager.
package com.atlassian.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.JiraDurationUtils;

public class ComponentManager {
    private static final ComponentManager INSTANCE = new ComponentManager();

    public static ComponentManager getInstance() {
        return INSTANCE;
    }

    public JiraDurationUtils getJiraDurationUtils() {
        return ComponentAccessor.getComponent(JiraDurationUtils.class);
    }
}
