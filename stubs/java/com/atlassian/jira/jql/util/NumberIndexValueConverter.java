// Stand-in for Jira's com.atlassian.jira.jql.util.NumberIndexValueConverter: a literal read by the
// DoubleConverter, in its index form.
package com.atlassian.jira.jql.util;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.jql.operand.QueryLiteral;

public class NumberIndexValueConverter implements IndexValueConverter {
    private final DoubleConverter doubleConverter;

    public NumberIndexValueConverter(DoubleConverter doubleConverter) {
        this.doubleConverter = doubleConverter;
    }

    public String convertToIndexValue(QueryLiteral rawValue) {
        if (rawValue.isEmpty()) {
            return null;
        }
        try {
            Double value = doubleConverter.getDouble(rawValue.asString());
            return value == null ? null : doubleConverter.getStringForLucene(value);
        } catch (FieldValidationException exception) {
            return null;
        }
    }
}
