// Stand-in for Jira's com.atlassian.jira.jql.operand.QueryLiteral: one resolved JQL value, text,
// number or empty.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

public class QueryLiteral {
    private final String stringValue;
    private final Long longValue;

    public QueryLiteral(Operand sourceOperand) {
        this(sourceOperand, null, null);
    }

    public QueryLiteral(Operand sourceOperand, String stringValue) {
        this(sourceOperand, stringValue, null);
    }

    public QueryLiteral(Operand sourceOperand, Long longValue) {
        this(sourceOperand, null, longValue);
    }

    /**
     * The source operand is dropped here, while Jira's QueryLiteral keeps it and returns it from
     * getSourceOperand.
     */
    private QueryLiteral(Operand sourceOperand, String stringValue, Long longValue) {
        this.stringValue = stringValue;
        this.longValue = longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public boolean isEmpty() {
        return stringValue == null && longValue == null;
    }

    public String asString() {
        return longValue != null ? longValue.toString() : stringValue;
    }

    @Override
    public String toString() {
        return String.valueOf(asString());
    }
}
