/*
 * Sets up JQL search for a custom field whose values point at another issue. `init` builds two
 * objects for the given field: searcher information with a single `ContainerLinkFieldIndexer`, and
 * a clause handler that accepts only the equality operators and EMPTY. That handler resolves
 * operands through the `JqlOperandResolver` and turns each value into an index term with
 * `ContainerLinkIndexValueConverter` before an exact match. Both getters only return what `init`
 * stored, so `init` must run for a field before the searcher is asked for anything.
 */
package misaza.plugins.customfields;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.query.ActualValueEqualityQueryFactory;
import com.atlassian.jira.jql.query.GenericClauseQueryFactory;
import com.atlassian.jira.jql.query.OperatorSpecificQueryFactory;
import com.atlassian.jira.jql.validator.SupportedOperatorsValidator;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Searcher of the container link field: the linked container is indexed by its id, and JQL values
 * given as an id or a key are converted to that id, so both find the same issues.
 */
public class ContainerLinkSearcher extends AbstractInitializationCustomFieldSearcher {
    /**
     * Injected through the constructor and only read later by `init`, which passes them to the
     * indexer and the query factories.
     */
    private final FieldVisibilityManager fieldVisibilityManager;
    private final JqlOperandResolver jqlOperandResolver;
    private final DoubleConverter doubleConverter;
    /**
     * Built in `init` and null until it has run. Calling `init` again replaces both objects, and
     * the old ones are lost.
     */
    private SearcherInformation<CustomField> searcherInformation;
    private CustomFieldSearcherClauseHandler customFieldSearcherClauseHandler;

    /**
     * Only stores the collaborators; no search objects exist until `init` is called.
     */
    public ContainerLinkSearcher(FieldVisibilityManager fieldVisibilityManager, JqlOperandResolver jqlOperandResolver, DoubleConverter doubleConverter) {
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.jqlOperandResolver = jqlOperandResolver;
        this.doubleConverter = doubleConverter;
    }

    @Override
    public void init(CustomField field) {
        // The single indexer writes this field's values into the index. The field is wrapped in an
        // `AtomicReference` because the searcher information takes it in that form.
        searcherInformation = new CustomFieldSearcherInformation(field.getId(), field.getName(),
                Collections.singletonList(new ContainerLinkFieldIndexer(fieldVisibilityManager, field, doubleConverter)),
                new AtomicReference<CustomField>(field));
        // The equality factory matches the converted value against the stored term. Because the
        // converter maps a key and an id of the same issue to one term, "cf = ESU-5" and "cf =
        // 10104" find the same issues, as the field's search test shows.
        OperatorSpecificQueryFactory equality = new ActualValueEqualityQueryFactory(new ContainerLinkIndexValueConverter(doubleConverter));
        // The validator is given the same operator set that the handler declares, so a clause with
        // any other operator, such as "<", fails validation instead of reaching the query factory.
        // `JiraDataTypes.ISSUE` types the clause values as issues.
        customFieldSearcherClauseHandler = new SimpleCustomFieldSearcherClauseHandler(
                new SupportedOperatorsValidator(OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY),
                new GenericClauseQueryFactory(field.getId(), Collections.singletonList(equality), jqlOperandResolver),
                OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY, JiraDataTypes.ISSUE);
    }

    /**
     * Null until `init` has run for a field.
     */
    @Override
    public SearcherInformation<CustomField> getSearchInformation() {
        return searcherInformation;
    }

    /**
     * Null until `init` has run; after that it is the handler that `init` built for the field
     * given last.
     */
    @Override
    public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler() {
        return customFieldSearcherClauseHandler;
    }
}
