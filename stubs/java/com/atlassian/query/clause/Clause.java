// Stand-in for Jira's com.atlassian.query.clause.Clause.
package com.atlassian.query.clause;

import java.util.List;

public interface Clause {
    String getName();

    List<Clause> getClauses();
}
