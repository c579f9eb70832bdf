// Stand-in for Jira's com.atlassian.query.clause.TerminalClause: field, operator, operand.
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

public interface TerminalClause extends Clause {
    Operand getOperand();

    Operator getOperator();
}
