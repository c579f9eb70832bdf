// Stand-in for Jira's com.atlassian.query.clause.AndClause.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.List;

public class AndClause implements Clause {
    private final List<Clause> clauses;

    public AndClause(List<Clause> clauses) {
        this.clauses = new ArrayList<Clause>(clauses);
    }

    public String getName() {
        return "AND";
    }

    public List<Clause> getClauses() {
        return clauses;
    }
}
