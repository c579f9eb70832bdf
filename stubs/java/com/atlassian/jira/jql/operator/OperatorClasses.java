// Stand-in for Jira's com.atlassian.jira.jql.operator.OperatorClasses: named sets of operators.
package com.atlassian.jira.jql.operator;

import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class OperatorClasses {
    public static final Set<Operator> EQUALITY_OPERATORS_WITH_EMPTY = Collections.unmodifiableSet(EnumSet.of(
            Operator.EQUALS, Operator.NOT_EQUALS, Operator.IN, Operator.NOT_IN, Operator.IS, Operator.IS_NOT));
    public static final Set<Operator> RELATIONAL_ONLY_OPERATORS = Collections.unmodifiableSet(EnumSet.of(
            Operator.GREATER_THAN, Operator.GREATER_THAN_EQUALS, Operator.LESS_THAN, Operator.LESS_THAN_EQUALS));
    public static final Set<Operator> EQUALITY_AND_RELATIONAL_WITH_EMPTY = Collections.unmodifiableSet(EnumSet.of(
            Operator.EQUALS, Operator.NOT_EQUALS, Operator.IN, Operator.NOT_IN, Operator.IS, Operator.IS_NOT,
            Operator.GREATER_THAN, Operator.GREATER_THAN_EQUALS, Operator.LESS_THAN, Operator.LESS_THAN_EQUALS));

    private OperatorClasses() {
    }
}
