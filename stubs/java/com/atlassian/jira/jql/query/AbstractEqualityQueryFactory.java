// Stand-in for Jira's com.atlassian.jira.jql.query.AbstractEqualityQueryFactory: =, !=, IN, NOT IN,
// IS and IS NOT over the index values that a subclass makes from the literals.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.operator.Operator;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;

import java.util.List;

public abstract class AbstractEqualityQueryFactory implements OperatorSpecificQueryFactory {
    protected abstract String getIndexValue(QueryLiteral literal);

    public QueryFactoryResult createQueryForSingleValue(String fieldName, Operator operator, List<QueryLiteral> rawValues) {
        return createQueryForMultipleValues(fieldName, operator, rawValues);
    }

    public QueryFactoryResult createQueryForMultipleValues(String fieldName, Operator operator, List<QueryLiteral> rawValues) {
        BooleanQuery.Builder anyValue = new BooleanQuery.Builder();
        boolean withEmpty = false;
        for (QueryLiteral literal : rawValues) {
            if (literal.isEmpty()) {
                withEmpty = true;
                continue;
            }
            String indexValue = getIndexValue(literal);
            if (indexValue != null) {
                anyValue.add(new TermQuery(new Term(fieldName, indexValue)), BooleanClause.Occur.SHOULD);
            }
        }
        if (withEmpty) {
            anyValue.add(not(exists(fieldName)), BooleanClause.Occur.SHOULD);
        }
        boolean positive = operator == Operator.EQUALS || operator == Operator.IN || operator == Operator.IS;
        return new QueryFactoryResult(positive ? anyValue.build() : and(exists(fieldName), not(anyValue.build())));
    }

    public QueryFactoryResult createQueryForEmptyOperand(String fieldName, Operator operator) {
        boolean isEmpty = operator == Operator.EQUALS || operator == Operator.IN || operator == Operator.IS;
        return new QueryFactoryResult(isEmpty ? not(exists(fieldName)) : exists(fieldName));
    }

    public boolean handlesOperator(Operator operator) {
        return operator == Operator.EQUALS || operator == Operator.NOT_EQUALS || operator == Operator.IN
                || operator == Operator.NOT_IN || operator == Operator.IS || operator == Operator.IS_NOT;
    }

    static Query exists(String fieldName) {
        return new TermRangeQuery(fieldName, null, null, true, true);
    }

    static Query not(Query query) {
        return new BooleanQuery.Builder().add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST)
                .add(query, BooleanClause.Occur.MUST_NOT).build();
    }

    static Query and(Query first, Query second) {
        return new BooleanQuery.Builder().add(first, BooleanClause.Occur.MUST).add(second, BooleanClause.Occur.MUST).build();
    }
}
