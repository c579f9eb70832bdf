// Stand-in for Jira's com.atlassian.query.clause.NotClause.
package com.atlassian.query.clause;

import java.util.Collections;
import java.util.List;

public class NotClause implements Clause {
    private final Clause subClause;

    public NotClause(Clause subClause) {
        this.subClause = subClause;
    }

    public Clause getSubClause() {
        return subClause;
    }

    public String getName() {
        return "NOT";
    }

    public List<Clause> getClauses() {
        return Collections.singletonList(subClause);
    }
}
