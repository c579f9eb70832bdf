// Stand-in for Jira's com.atlassian.query.operator.Operator: the JQL operators.
package com.atlassian.query.operator;

/**
 * Declares only these twelve comparison, match and membership operators; Jira's own enum also has
 * history operators such as WAS and CHANGED, so code can't use those against this stub.
 */
public enum Operator {
    EQUALS("="), NOT_EQUALS("!="), LIKE("~"), NOT_LIKE("!~"), GREATER_THAN(">"), GREATER_THAN_EQUALS(">="),
    LESS_THAN("<"), LESS_THAN_EQUALS("<="), IN("in"), NOT_IN("not in"), IS("is"), IS_NOT("is not");

    private final String displayString;

    Operator(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }
}
