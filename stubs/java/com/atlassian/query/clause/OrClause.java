// Stand-in for Jira's com.atlassian.query.clause.OrClause.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.List;

public class OrClause implements Clause {
    private final List<Clause> clauses;

    public OrClause(List<Clause> clauses) {
        this.clauses = new ArrayList<Clause>(clauses);
    }

    public String getName() {
        return "OR";
    }

    public List<Clause> getClauses() {
        return clauses;
    }
}
