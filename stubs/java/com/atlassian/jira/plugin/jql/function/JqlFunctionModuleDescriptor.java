// Stand-in for Jira's com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor.
package com.atlassian.jira.plugin.jql.function;

public class JqlFunctionModuleDescriptor {
    private final String functionName;

    public JqlFunctionModuleDescriptor(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }
}
