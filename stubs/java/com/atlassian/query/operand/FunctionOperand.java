// Stand-in for Jira's com.atlassian.query.operand.FunctionOperand: a JQL function call.
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.List;

public class FunctionOperand implements Operand {
    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = new ArrayList<String>(args);
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    public String getDisplayString() {
        return name + "(" + String.join(", ", args) + ")";
    }
}
