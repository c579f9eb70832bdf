// Stand-in for Jira's com.atlassian.jira.template.VelocityParamFactory.
package com.atlassian.jira.template;

import java.util.Map;

public interface VelocityParamFactory {
    Map<String, Object> getDefaultVelocityParams();
}
