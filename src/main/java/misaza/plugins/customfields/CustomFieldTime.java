/*
 * Defines a number custom field whose value is a duration: text input is parsed into a Double with
 * Jira's duration utilities, REST updates accept only the set operation, and the view templates
 * receive a time formatter. The duration utilities and the formatter are created on first use and
 * kept per instance, and the formatter is built on the same utilities object that parsing uses, so
 * parsing and display share one instance.
 */
package misaza.plugins.customfields;

import misaza.plugins.FormatterTimeJira;
import misaza.plugins.JiraDurationUtilsFactory;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldOperationHolder;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.NotNull;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomFieldTime extends NumberCFType {

    /**
     * Created on first use by getJiraDurationUtils and null until then, so read it only through
     * that getter.
     */
    private JiraDurationUtils jiraDurationUtils;

    /**
     * Built from getJiraDurationUtils, so formatting uses the same utilities object as parsing.
     */
    private FormatterTimeJira formatterTime;


    /**
     * Constructor.
     *
     * @param customFieldValuePersister Value manager for the field.
     * @param numberConverter Converts the field's string value to a object.
     * @param genericConfigManager Generic configuration manager.
     */
    public CustomFieldTime(CustomFieldValuePersister customFieldValuePersister,
        DoubleConverter numberConverter, GenericConfigManager genericConfigManager) {

        // Conversion, persistence and configuration stay with NumberCFType; this class overrides
        // only parsing, REST updates and template parameters.
        super(customFieldValuePersister, numberConverter, genericConfigManager);
    }

    private FormatterTimeJira getFormatterTime() {
        if (this.formatterTime == null) {
            this.formatterTime = new FormatterTimeJira(this.getJiraDurationUtils());
        }
        return this.formatterTime;
    }

    private JiraDurationUtils getJiraDurationUtils() {
        if (this.jiraDurationUtils == null) {
            final JiraDurationUtilsFactory jiraDurationUtilsFactory = new JiraDurationUtilsFactory();
            this.jiraDurationUtils = jiraDurationUtilsFactory.getJiraDurationUtils();
        }
        return this.jiraDurationUtils;
    }

    @Override
    public Double getSingularObjectFromString(String string) throws FieldValidationException {
        Double returnValue;
        try {
            if (string == null) {
                // Null input means no value and is returned as null without parsing.
                returnValue = null;
            } else {
                // Parses with the locale of the i18n bean and widens the long result to a Double,
                // so a parsed result of 3600 is stored as 3600.0.
                returnValue = (double) this.getJiraDurationUtils().parseDuration(string, this.getI18nBean().getLocale());
            }
        } catch (InvalidDurationException e) {
            // Rethrows the duration error as a field validation error that carries its localized
            // message.
            throw new FieldValidationException(e.getLocalizedMessage());
        }
        return returnValue;
    }

    // Supports updating this field over REST with the "set" operation only.
    public RestFieldOperationsHandler getRestFieldOperation(CustomField cf) {
        return new RestFieldOperationsHandler() {
            @Override
            public Set<String> getSupportedOperations() {
                // A new set is built on each call, and it holds only the set operation.
                HashSet<String> result = new HashSet<String>();
                result.add("set");
                return result;
            }

            @Override
            public ErrorCollection updateIssueInputParameters(IssueContext issueContext, Issue issue, String fieldId,
                IssueInputParameters issueInputParameters, List<FieldOperationHolder> additionalInputs) {
                // Only the first operation's data is read and passed on as text; null stays null
                // and clears the field. An empty list throws IndexOutOfBoundsException.
                Object data = additionalInputs.get(0).getData().getData();
                // Non-string data is turned into text with String.valueOf, so the number 5 is
                // passed on as "5".
                String newValue = data == null ? null : String.valueOf(data);
                issueInputParameters.addCustomFieldValue(fieldId, newValue);
                // Always returns an empty error collection, because no validation happens at this
                // step.
                return new SimpleErrorCollection();
            }
        };
    }

    @NotNull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
                                                     
        // Extends the superclass parameters rather than replacing them, and adds the formatter
        // under the key formatterTime for the field's templates.
        Map<String, Object> velocityParams = super.getVelocityParameters(issue, field, fieldLayoutItem);
        velocityParams.put("formatterTime", this.getFormatterTime());
        return velocityParams;
    }
}
