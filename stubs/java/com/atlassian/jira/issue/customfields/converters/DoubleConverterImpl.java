// Stand-in for Jira's com.atlassian.jira.issue.customfields.converters.DoubleConverterImpl: plain
// numbers, with a fixed-width index form whose text order is the numeric order.
package com.atlassian.jira.issue.customfields.converters;

import com.atlassian.jira.issue.customfields.impl.FieldValidationException;

public class DoubleConverterImpl implements DoubleConverter {
    public String getString(Double value) {
        if (value == null) {
            return "";
        }
        return value == Math.rint(value) && !Double.isInfinite(value) ? String.valueOf(value.longValue()) : value.toString();
    }

    public String getStringForLucene(Double value) {
        if (value == null) {
            return null;
        }
        long bits = Double.doubleToLongBits(value);
        bits = bits < 0 ? ~bits : bits ^ Long.MIN_VALUE;
        return String.format("%016x", bits);
    }

    public String getStringForLucene(String value) {
        return getStringForLucene(getDouble(value));
    }

    public String getDisplayDoubleFromLucene(String luceneValue) {
        long bits = Long.parseUnsignedLong(luceneValue, 16);
        bits = bits < 0 ? bits ^ Long.MIN_VALUE : ~bits;
        return getString(Double.longBitsToDouble(bits));
    }

    public Double getDouble(String stringValue) throws FieldValidationException {
        if (stringValue == null || stringValue.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(stringValue.trim());
        } catch (NumberFormatException exception) {
            throw new FieldValidationException("'" + stringValue + "' is an invalid number");
        }
    }

    public String getStringForChangelog(Double value) {
        return value == null ? "" : value.toString();
    }
}
