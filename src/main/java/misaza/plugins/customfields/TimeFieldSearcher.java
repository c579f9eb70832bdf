/*
 * Sets up JQL search for a duration field. `init` indexes stored values as plain numbers with
 * `NumberCustomFieldIndexer`. It builds a clause handler in which `TimeFieldValidator` checks the
 * duration text in a clause, and `TimeFieldClauseQueryFactory` builds the query after
 * `TimeFieldDoubleConverter` turns that text into the indexed number. Equality, relational and
 * EMPTY operators are allowed, so ranges such as "> 3h" work. The getters return only what `init`
 * stored, so `init` must run first.
 */
package misaza.plugins.customfields;

import misaza.plugins.JiraDurationUtilsFactory;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.NumberCustomFieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Searcher of the time field: values are indexed as numbers of seconds, and JQL values are
 * durations such as "3h" or "1d 2h", checked by the time field validator.
 */
public class TimeFieldSearcher extends AbstractInitializationCustomFieldSearcher {
    /**
     * Injected through the constructor and used only in `init`.
     */
    private final FieldVisibilityManager fieldVisibilityManager;
    private final JqlOperandResolver jqlOperandResolver;
    private final DoubleConverter doubleConverter;
    /**
     * Passed both to the validator and to the converter, which are the only two users here.
     */
    private final I18nHelper.BeanFactory beanFactory;
    /**
     * Set by `init` and null before it. A second call to `init` replaces both objects.
     */
    private SearcherInformation<CustomField> searcherInformation;
    private CustomFieldSearcherClauseHandler customFieldSearcherClauseHandler;

    /**
     * Only stores the collaborators; the search objects are built later in `init`.
     */
    public TimeFieldSearcher(FieldVisibilityManager fieldVisibilityManager, JqlOperandResolver jqlOperandResolver,
                             DoubleConverter doubleConverter, I18nHelper.BeanFactory beanFactory) {
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.jqlOperandResolver = jqlOperandResolver;
        this.doubleConverter = doubleConverter;
        this.beanFactory = beanFactory;
    }

    @Override
    public void init(CustomField field) {
        // One duration utility is fetched per `init` and shared by the validator and the
        // converter. This makes a clause that passes validation convert with the same duration
        // rules, for example the hours in a day used for "1d".
        JiraDurationUtils jiraDurationUtils = new JiraDurationUtilsFactory().getJiraDurationUtils();
        // The indexer stores the raw number held by the field, so the converter has to produce
        // that same number for an equality clause to match.
        searcherInformation = new CustomFieldSearcherInformation(field.getId(), field.getName(),
                Collections.singletonList(new NumberCustomFieldIndexer(fieldVisibilityManager, field, doubleConverter)),
                new AtomicReference<CustomField>(field));
        // Durations in JQL values are read through the time field converter.
        customFieldSearcherClauseHandler = new SimpleCustomFieldSearcherClauseHandler(
                new TimeFieldValidator(jqlOperandResolver, jiraDurationUtils, beanFactory),
                new TimeFieldClauseQueryFactory(field.getId(), jqlOperandResolver,
                        new TimeFieldDoubleConverter(jiraDurationUtils, beanFactory, doubleConverter)),
                OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY, JiraDataTypes.DURATION);
    }

    /**
     * Null before `init` has run.
     */
    @Override
    public SearcherInformation<CustomField> getSearchInformation() {
        return searcherInformation;
    }

    /**
     * Null before `init` has run. The handler declares the duration data type, so clause values
     * are treated as durations.
     */
    @Override
    public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler() {
        return customFieldSearcherClauseHandler;
    }
}
