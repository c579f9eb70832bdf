/*
 * Converts a time-field JQL literal into the string that is compared against the Lucene index. The
 * literal is parsed as a Jira duration in the logged-in user's locale, and the resulting number is
 * encoded by the DoubleConverter. EMPTY literals and text that does not parse as a duration both
 * give null instead of throwing.
 */
package misaza.plugins.customfields;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.util.IndexValueConverter;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.dbc.Assertions;

public class TimeFieldIndexValueConverter implements IndexValueConverter {
    private JiraDurationUtils jiraDurationUtils;
    private final I18nHelper.BeanFactory beanFactory;
    private final DoubleConverter doubleConverter;

    public TimeFieldIndexValueConverter(JiraDurationUtils jiraDurationUtils, I18nHelper.BeanFactory beanFactory, DoubleConverter doubleConverter) {
        this.jiraDurationUtils = jiraDurationUtils;
        this.beanFactory = Assertions.notNull("beanFactory", beanFactory);
        this.doubleConverter = doubleConverter;
    }

    @Override
    public String convertToIndexValue(QueryLiteral rawValue)
    {
        if (rawValue.isEmpty())
        {
            return null;
        }

        try {
            // parseDuration turns text into a Long, and toString gives its decimal form, which
            // getStringForLucene then encodes in the index's number format.
            Long duration = jiraDurationUtils.parseDuration(rawValue.asString(), getI18n().getLocale());
            return doubleConverter.getStringForLucene(duration.toString());
        } catch (InvalidDurationException e) {
            // A value that cannot be parsed gives null, just as EMPTY does, so a bad literal does
            // not make the index conversion fail.
            return null;
        } catch (FieldValidationException e) {
            return null;
        }
    }

    I18nHelper getI18n()
    {
        // The helper is looked up on every call for whoever is logged in now, so the parse locale
        // follows the user running the query.
        return beanFactory.getInstance(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }
}
