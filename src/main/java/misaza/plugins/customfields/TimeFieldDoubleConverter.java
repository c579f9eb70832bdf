/*
 * Converts time field input by reading text as a Jira duration in the logged-in user's locale,
 * e.g. "2h" becomes 7200.0. Every other conversion, for display, Lucene indexing and the
 * changelog, goes unchanged to the wrapped DoubleConverter. Stored values are thus duration
 * numbers that the wrapped converter formats.
 */
package misaza.plugins.customfields;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;

public class TimeFieldDoubleConverter implements DoubleConverter {
    private JiraDurationUtils jiraDurationUtils;
    private DoubleConverter doubleConverter;
    private final I18nHelper.BeanFactory beanFactory;

    public TimeFieldDoubleConverter(JiraDurationUtils jiraDurationUtils,
                                    I18nHelper.BeanFactory beanFactory,
                                    DoubleConverter doubleConverter) {
        this.jiraDurationUtils = jiraDurationUtils;
        this.doubleConverter = doubleConverter;
        this.beanFactory = beanFactory;
    }

    @Override
    public String getString(Double aDouble) {
        return doubleConverter.getString(aDouble);
    }

    @Override
    public String getStringForLucene(Double aDouble) {
        return doubleConverter.getStringForLucene(aDouble);
    }

    @Override
    public String getStringForLucene(String s) {
        return doubleConverter.getStringForLucene(s);
    }

    @Override
    public String getDisplayDoubleFromLucene(String s) {
        return doubleConverter.getDisplayDoubleFromLucene(s);
    }

    @Override
    public Double getDouble(String s) throws FieldValidationException {
        try {
            Long duration = jiraDurationUtils.parseDuration(s, getI18n().getLocale());
            return duration.doubleValue();
        } catch (InvalidDurationException exception) {
            // An unparseable duration becomes a FieldValidationException carrying the localized
            // parse message, so callers see a field validation error.
            throw new FieldValidationException(exception.getLocalizedMessage());
        }
    }

    @Override
    public String getStringForChangelog(Double aDouble) {
        return doubleConverter.getStringForChangelog(aDouble);
    }

    /**
     * Resolved on each call for the currently logged-in user, so the parsing locale follows
     * whoever submits the value.
     */
    I18nHelper getI18n(){
        return beanFactory.getInstance(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }
}
