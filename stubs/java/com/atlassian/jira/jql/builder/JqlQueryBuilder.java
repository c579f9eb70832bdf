// Stand-in for Jira's com.atlassian.jira.jql.builder.JqlQueryBuilder: builds the same Query model
// as the JQL parser. AND binds tighter than OR, as in JQL.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JqlQueryBuilder {
    private final List<List<Clause>> orGroups = new ArrayList<List<Clause>>();
    private final List<SearchSort> sorts = new ArrayList<SearchSort>();

    private JqlQueryBuilder() {
        orGroups.add(new ArrayList<Clause>());
    }

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder();
    }

    public JqlClauseBuilder where() {
        return new ClauseBuilder();
    }

    public JqlOrderByBuilder orderBy() {
        return new JqlOrderByBuilder() {
            public JqlOrderByBuilder addSortForFieldName(String fieldName, SortOrder order, boolean makePrimarySort) {
                sorts.add(makePrimarySort ? 0 : sorts.size(), new SearchSort(fieldName, order));
                return this;
            }

            public Query buildQuery() {
                return JqlQueryBuilder.this.buildQuery();
            }
        };
    }

    public Query buildQuery() {
        List<Clause> ors = new ArrayList<Clause>();
        for (List<Clause> group : orGroups) {
            if (!group.isEmpty()) {
                ors.add(group.size() == 1 ? group.get(0) : new AndClause(group));
            }
        }
        Clause where = ors.isEmpty() ? null : ors.size() == 1 ? ors.get(0) : new OrClause(ors);
        return new QueryImpl(where, sorts);
    }

    private class ClauseBuilder implements JqlClauseBuilder {
        private JqlClauseBuilder add(String field, Operator operator, Operand operand) {
            orGroups.get(orGroups.size() - 1).add(new TerminalClauseImpl(field, operator, operand));
            return this;
        }

        private ConditionBuilder condition(final String field) {
            return new ConditionBuilder() {
                public JqlClauseBuilder eq(String value) {
                    return add(field, Operator.EQUALS, new SingleValueOperand(value));
                }

                public JqlClauseBuilder eq(Long value) {
                    return add(field, Operator.EQUALS, new SingleValueOperand(value));
                }

                public JqlClauseBuilder inStrings(Collection<String> values) {
                    return add(field, Operator.IN, list(values));
                }

                public JqlClauseBuilder notInStrings(Collection<String> values) {
                    return add(field, Operator.NOT_IN, list(values));
                }
            };
        }

        private Operand list(Collection<String> values) {
            List<Operand> operands = new ArrayList<Operand>();
            for (String value : values) {
                operands.add(new SingleValueOperand(value));
            }
            return new MultiValueOperand(operands);
        }

        public ConditionBuilder customField(Long id) {
            return condition("cf[" + id + "]");
        }

        public ConditionBuilder issueParent() {
            return condition("parent");
        }

        public JqlClauseBuilder issueParent(String issueKey) {
            return issueParent().eq(issueKey);
        }

        public ConditionBuilder issue() {
            return condition("issuekey");
        }

        public ConditionBuilder issueType() {
            return condition("issuetype");
        }

        public JqlClauseBuilder and() {
            return this;
        }

        public JqlClauseBuilder or() {
            orGroups.add(new ArrayList<Clause>());
            return this;
        }

        public JqlQueryBuilder endWhere() {
            return JqlQueryBuilder.this;
        }
    }
}
