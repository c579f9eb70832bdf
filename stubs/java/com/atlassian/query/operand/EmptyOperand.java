// Stand-in for Jira's com.atlassian.query.operand.EmptyOperand: EMPTY / NULL.
package com.atlassian.query.operand;

public final class EmptyOperand implements Operand {
    public static final EmptyOperand EMPTY = new EmptyOperand();

    public String getName() {
        return "EMPTY";
    }

    public String getDisplayString() {
        return "EMPTY";
    }
}
