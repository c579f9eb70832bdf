// Stand-in Jira host: JQL. Parses JQL text into the Query model, validates and evaluates it over the
// in-memory issues. Clauses on a custom field whose type has a searcher go through that searcher's
// validator, indexers and clause query factory, matched against a one-issue Lucene index; other
// fields compare values plainly. Only issues the searcher may browse are found. Also the issue picker search.
package standin;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.issue.search.IssuePickerResults;
import com.atlassian.jira.bc.issue.search.IssuePickerSearchService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.query.QueryCreationContextImpl;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.memory.MemoryIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses JQL text into a Query with a small recursive-descent parser, in which OR binds loosest,
 * then AND, then NOT, then field–operator–operand clauses. Operands become literals directly or
 * through the registered JQL functions. A search first validates every terminal clause. It then
 * tests each in-memory issue against the browse check and the where clause. Matches are sorted by
 * the ORDER BY fields from last to first, so the first field decides, and the pager's window is
 * cut from the result. The issue picker reruns a search for the current JQL and filters it by key
 * or summary text.
 */
final class Search implements SearchService, JqlQueryParser, JqlOperandResolver, IssuePickerSearchService {
    /** Jira's legacy id of the browse projects permission. */
    private static final int BROWSE = 10;
    /** JQL functions by lower-case name, registered from the plugin descriptor. */
    final Map<String, AbstractJqlFunction> functions = new LinkedHashMap<String, AbstractJqlFunction>();
    private final Jira jira;

    private Search(Jira jira) {
        this.jira = jira;
    }

    static void register(Jira jira) {
        Search search = new Search(jira);
        jira.register(Search.class, search);
        jira.register(SearchService.class, search);
        jira.register(JqlQueryParser.class, search);
        jira.register(JqlOperandResolver.class, search);
        jira.register(IssuePickerSearchService.class, search);
    }

    // ---- parsing ----

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|!=|!~|>=|<=|[=~<>(),]|[^\\s=!~<>(),\"']+)");

    public Query parseQuery(String jqlQuery) throws JqlParseException {
        List<String> tokens = new ArrayList<String>();
        Matcher matcher = TOKEN.matcher(jqlQuery == null ? "" : jqlQuery);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!jqlQuery.substring(end).trim().isEmpty()) {
            throw new JqlParseException("Error in the JQL Query: unexpected text at position " + end + ".");
        }
        Parser parser = new Parser(tokens);
        Clause where = parser.atEnd() || parser.peekWord("order") ? null : parser.or();
        List<SearchSort> sorts = new ArrayList<SearchSort>();
        if (parser.peekWord("order")) {
            parser.next();
            parser.expectWord("by");
            do {
                String field = parser.field();
                SortOrder order = SortOrder.ASC;
                if (parser.peekWord("asc") || parser.peekWord("desc")) {
                    order = SortOrder.valueOf(parser.next().toUpperCase(Locale.ENGLISH));
                }
                sorts.add(new SearchSort(field, order));
            } while (parser.accept(","));
        }
        if (!parser.atEnd()) {
            throw new JqlParseException("Error in the JQL Query: expecting end of query but got '" + parser.peek() + "'.");
        }
        return new QueryImpl(where, sorts);
    }

    private static final class Parser {
        private final List<String> tokens;
        private int position;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        boolean atEnd() {
            return position >= tokens.size();
        }

        String peek() {
            return atEnd() ? null : tokens.get(position);
        }

        boolean peekWord(String word) {
            return !atEnd() && peek().equalsIgnoreCase(word);
        }

        String next() throws JqlParseException {
            if (atEnd()) {
                throw new JqlParseException("Error in the JQL Query: the query ended unexpectedly.");
            }
            return tokens.get(position++);
        }

        boolean accept(String token) {
            if (peekWord(token)) {
                position++;
                return true;
            }
            return false;
        }

        void expectWord(String word) throws JqlParseException {
            String token = next();
            if (!token.equalsIgnoreCase(word)) {
                throw new JqlParseException("Error in the JQL Query: expecting '" + word + "' but got '" + token + "'.");
            }
        }

        Clause or() throws JqlParseException {
            List<Clause> clauses = new ArrayList<Clause>();
            clauses.add(and());
            while (accept("or")) {
                clauses.add(and());
            }
            return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
        }

        Clause and() throws JqlParseException {
            List<Clause> clauses = new ArrayList<Clause>();
            clauses.add(not());
            while (accept("and")) {
                clauses.add(not());
            }
            return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
        }

        Clause not() throws JqlParseException {
            if (accept("not")) {
                return new NotClause(not());
            }
            if (accept("(")) {
                Clause clause = or();
                expectWord(")");
                return clause;
            }
            String field = field();
            Operator operator = operator();
            return new TerminalClauseImpl(field, operator, operand(operator == Operator.IN || operator == Operator.NOT_IN));
        }

        String field() throws JqlParseException {
            String token = next();
            if (isSymbol(token)) {
                throw new JqlParseException("Error in the JQL Query: expecting a field name but got '" + token + "'.");
            }
            return unquote(token);
        }

        /**
         * Only these operators exist in this stub. Jira's history operators WAS, WAS NOT, WAS IN,
         * WAS NOT IN and CHANGED give a parse error here instead of a clause.
         */
        Operator operator() throws JqlParseException {
            String token = next().toLowerCase(Locale.ENGLISH);
            switch (token) {
                case "=": return Operator.EQUALS;
                case "!=": return Operator.NOT_EQUALS;
                case "~": return Operator.LIKE;
                case "!~": return Operator.NOT_LIKE;
                case ">": return Operator.GREATER_THAN;
                case ">=": return Operator.GREATER_THAN_EQUALS;
                case "<": return Operator.LESS_THAN;
                case "<=": return Operator.LESS_THAN_EQUALS;
                case "in": return Operator.IN;
                case "is": return accept("not") ? Operator.IS_NOT : Operator.IS;
                case "not":
                    expectWord("in");
                    return Operator.NOT_IN;
                default:
                    throw new JqlParseException("Error in the JQL Query: expecting an operator but got '" + token + "'.");
            }
        }

        Operand operand(boolean list) throws JqlParseException {
            if (accept("(")) {
                List<Operand> values = new ArrayList<Operand>();
                do {
                    values.add(operand(false));
                } while (accept(","));
                expectWord(")");
                return new MultiValueOperand(values);
            }
            String token = next();
            if (isSymbol(token)) {
                throw new JqlParseException("Error in the JQL Query: expecting a value but got '" + token + "'.");
            }
            if (token.equalsIgnoreCase("empty") || token.equalsIgnoreCase("null")) {
                return EmptyOperand.EMPTY;
            }
            if (accept("(")) {
                List<String> args = new ArrayList<String>();
                if (!accept(")")) {
                    do {
                        args.add(unquote(next()));
                    } while (accept(","));
                    expectWord(")");
                }
                return new FunctionOperand(token, args);
            }
            if (token.matches("-?\\d+")) {
                return new SingleValueOperand(Long.valueOf(token));
            }
            return new SingleValueOperand(unquote(token));
        }

        private static boolean isSymbol(String token) {
            return token.matches("!=|!~|>=|<=|[=~<>(),]");
        }

        private static String unquote(String token) {
            if (token.length() > 1 && (token.startsWith("\"") || token.startsWith("'"))) {
                return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
            }
            return token;
        }
    }

    // ---- operands ----

    public List<QueryLiteral> getValues(ApplicationUser searcher, Operand operand, TerminalClause terminalClause) {
        return getValues(new QueryCreationContextImpl(searcher), operand, terminalClause);
    }

    public List<QueryLiteral> getValues(QueryCreationContext context, Operand operand, TerminalClause terminalClause) {
        List<QueryLiteral> literals = new ArrayList<QueryLiteral>();
        if (operand instanceof EmptyOperand) {
            literals.add(new QueryLiteral(operand));
        } else if (operand instanceof SingleValueOperand) {
            SingleValueOperand single = (SingleValueOperand) operand;
            literals.add(single.getLongValue() != null ? new QueryLiteral(operand, single.getLongValue())
                    : new QueryLiteral(operand, single.getStringValue()));
        } else if (operand instanceof MultiValueOperand) {
            for (Operand value : ((MultiValueOperand) operand).getValues()) {
                literals.addAll(getValues(context, value, terminalClause));
            }
        } else if (operand instanceof FunctionOperand) {
            AbstractJqlFunction function = functions.get(operand.getName().toLowerCase(Locale.ENGLISH));
            if (function != null) {
                literals.addAll(function.getValues(context, (FunctionOperand) operand, terminalClause));
            }
        }
        return literals;
    }

    public MessageSet validate(ApplicationUser user, Operand operand, TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        if (operand instanceof FunctionOperand) {
            AbstractJqlFunction function = functions.get(operand.getName().toLowerCase(Locale.ENGLISH));
            if (function == null) {
                messages.addErrorMessage("Unable to find JQL function '" + operand.getDisplayString() + "'.");
            } else {
                messages.getErrorMessages().addAll(function.validate(user, (FunctionOperand) operand, terminalClause).getErrorMessages());
            }
        } else if (operand instanceof MultiValueOperand) {
            for (Operand value : ((MultiValueOperand) operand).getValues()) {
                messages.getErrorMessages().addAll(validate(user, value, terminalClause).getErrorMessages());
            }
        }
        return messages;
    }

    public boolean isEmptyOperand(Operand operand) {
        return operand instanceof EmptyOperand;
    }

    public boolean isListOperand(Operand operand) {
        return operand instanceof MultiValueOperand || operand instanceof FunctionOperand;
    }

    // ---- searching ----

    public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        MessageSet messages = new MessageSetImpl();
        if (query.getWhereClause() != null) {
            validate(searcher, query.getWhereClause(), messages);
        }
        if (messages.hasAnyErrors()) {
            throw new SearchException(String.join(" ", messages.getErrorMessages()));
        }
        List<Issue> found = new ArrayList<Issue>();
        QueryCreationContext context = new QueryCreationContextImpl(searcher);
        PermissionManager permissionManager = jira.getComponent(PermissionManager.class);
        // Visibility here comes only from the project-level browse check in PermissionManager.
        // Issue security levels are not applied, unlike in Jira's search.
        for (IssueImpl issue : jira.issues.values()) {
            // like Jira, only issues the searcher may browse are found
            if (permissionManager.hasPermission(BROWSE, issue, searcher)
                    && (query.getWhereClause() == null || matches(context, issue, query.getWhereClause()))) {
                found.add(issue);
            }
        }
        List<SearchSort> sorts = new ArrayList<SearchSort>(query.getSearchSorts());
        Collections.reverse(sorts);
        for (final SearchSort sort : sorts) {
            Comparator<Issue> comparator = Comparator.nullsLast(Comparator.<Issue, String>comparing(issue -> sortValue(issue, sort.getField()),
                    Comparator.nullsLast(Comparator.<String>naturalOrder())));
            found.sort(sort.getSortOrder() == SortOrder.DESC ? comparator.reversed() : comparator);
        }
        int from = Math.min(pager.getStart(), found.size());
        int to = pager.getMax() < 0 ? found.size() : Math.min(found.size(), from + pager.getMax());
        return new SearchResults<Issue>(new ArrayList<Issue>(found.subList(from, to)), found.size(), pager.getMax(), from);
    }

    private void validate(ApplicationUser searcher, Clause clause, MessageSet messages) {
        if (!(clause instanceof TerminalClause)) {
            for (Clause subClause : clause.getClauses()) {
                validate(searcher, subClause, messages);
            }
            return;
        }
        TerminalClause terminal = (TerminalClause) clause;
        messages.getErrorMessages().addAll(validate(searcher, terminal.getOperand(), terminal).getErrorMessages());
        CustomField field = jira.getCustomField(terminal.getName());
        // Only the fifteen system names in SYSTEM_FIELDS are known here, so Jira fields such as
        // priority, created or updated are reported as missing. No operator is checked against its
        // field, so summary = x is accepted and compared plainly, where Jira allows only text and
        // IS operators on summary.
        if (field == null && !SYSTEM_FIELDS.contains(terminal.getName().toLowerCase(Locale.ENGLISH))) {
            messages.addErrorMessage("Field '" + terminal.getName() + "' does not exist or you do not have permission to view it.");
        } else if (field != null && field.getCustomFieldSearcher() != null) {
            CustomFieldSearcherClauseHandler handler = field.getCustomFieldSearcher().getCustomFieldSearcherClauseHandler();
            if (handler.getClauseValidator() != null) {
                messages.getErrorMessages().addAll(handler.getClauseValidator().validate(searcher, terminal).getErrorMessages());
            }
        }
    }

    private static final List<String> SYSTEM_FIELDS = java.util.Arrays.asList("project", "issuetype", "type", "issue", "issuekey",
            "key", "id", "parent", "status", "resolution", "summary", "assignee", "reporter", "creator", "labels");

    private boolean matches(QueryCreationContext context, IssueImpl issue, Clause clause) {
        if (clause instanceof AndClause) {
            for (Clause subClause : clause.getClauses()) {
                if (!matches(context, issue, subClause)) {
                    return false;
                }
            }
            return true;
        }
        if (clause instanceof OrClause) {
            for (Clause subClause : clause.getClauses()) {
                if (matches(context, issue, subClause)) {
                    return true;
                }
            }
            return false;
        }
        if (clause instanceof NotClause) {
            return !matches(context, issue, ((NotClause) clause).getSubClause());
        }
        TerminalClause terminal = (TerminalClause) clause;
        CustomField field = jira.getCustomField(terminal.getName());
        if (field != null && field.getCustomFieldSearcher() != null) {
            return matchesThroughSearcher(context, issue, field.getCustomFieldSearcher(), terminal);
        }
        List<Object> values = field != null ? single(field.getValue(issue)) : systemValues(issue, terminal.getName().toLowerCase(Locale.ENGLISH));
        return compare(values, terminal.getOperator(), getValues(context, terminal.getOperand(), terminal));
    }

    private boolean matchesThroughSearcher(QueryCreationContext context, Issue issue, CustomFieldSearcher searcher, TerminalClause clause) {
        Document document = new Document();
        for (FieldIndexer indexer : searcher.getSearchInformation().getRelatedIndexers()) {
            indexer.addIndex(document, issue);
        }
        QueryFactoryResult result = searcher.getCustomFieldSearcherClauseHandler().getClauseQueryFactory().getQuery(context, clause);
        MemoryIndex index = MemoryIndex.fromDocument(document, new StandardAnalyzer());
        return index.search(result.getLuceneQuery()) > 0.0f;
    }

    private List<Object> systemValues(IssueImpl issue, String field) {
        switch (field) {
            case "project": return single(issue.getProjectObject());
            case "issuetype":
            case "type": return single(issue.getIssueType());
            case "issue":
            case "issuekey":
            case "key":
            case "id": return single(issue);
            case "parent": return single(issue.getParentObject());
            case "status": return single(issue.getStatus());
            case "resolution": return single(issue.getResolution());
            case "summary": return single(issue.getSummary());
            case "assignee": return single(issue.getAssignee());
            case "reporter": return single(issue.getReporter());
            case "creator": return single(issue.getCreator());
            case "labels": return new ArrayList<Object>(issue.getLabels());
            default: return new ArrayList<Object>();
        }
    }

    private static List<Object> single(Object value) {
        List<Object> values = new ArrayList<Object>();
        if (value != null) {
            values.add(value);
        }
        return values;
    }

    private boolean compare(List<Object> values, Operator operator, List<QueryLiteral> literals) {
        boolean any = false;
        for (QueryLiteral literal : literals) {
            for (Object value : literal.isEmpty() ? single(null) : values) {
                any |= compareOne(value, operator, literal);
            }
            if (literal.isEmpty()) {
                any |= values.isEmpty();
            }
        }
        switch (operator) {
            case NOT_EQUALS:
            case NOT_IN:
            case IS_NOT:
            case NOT_LIKE:
                // like Jira, a negated clause never matches an empty field
                return !any && !values.isEmpty();
            default:
                return any;
        }
    }

    private boolean compareOne(Object value, Operator operator, QueryLiteral literal) {
        if (value == null) {
            return false;
        }
        String text = literal.asString();
        switch (operator) {
            case LIKE:
            case NOT_LIKE:
                // LIKE is a case-insensitive substring test on the value's first name. Jira's ~
                // instead runs a word-based text search.
                return names(value).get(0).toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH));
            case GREATER_THAN:
            case GREATER_THAN_EQUALS:
            case LESS_THAN:
            case LESS_THAN_EQUALS:
                int order = compareOrder(value, text);
                return operator == Operator.GREATER_THAN ? order > 0 : operator == Operator.GREATER_THAN_EQUALS ? order >= 0
                        : operator == Operator.LESS_THAN ? order < 0 : order <= 0;
            default:
                for (String name : names(value)) {
                    if (name.equalsIgnoreCase(text) || isSameNumber(name, text)) {
                        return true;
                    }
                }
                return false;
        }
    }

    private static int compareOrder(Object value, String text) {
        if (value instanceof Number) {
            try {
                return Double.compare(((Number) value).doubleValue(), Double.parseDouble(text));
            } catch (NumberFormatException exception) {
                return -1;
            }
        }
        return names(value).get(0).compareToIgnoreCase(text);
    }

    private static boolean isSameNumber(String first, String second) {
        try {
            return Double.parseDouble(first) == Double.parseDouble(second);
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /** The texts a value may be named by in JQL: its id first, then its key or name. */
    private static List<String> names(Object value) {
        List<String> names = new ArrayList<String>();
        if (value instanceof Issue) {
            names.add(((Issue) value).getId().toString());
            names.add(((Issue) value).getKey());
        } else if (value instanceof Project) {
            names.add(((Project) value).getId().toString());
            names.add(((Project) value).getKey());
            names.add(((Project) value).getName());
        } else if (value instanceof IssueType) {
            names.add(((IssueType) value).getId());
            names.add(((IssueType) value).getName());
        } else if (value instanceof Status) {
            names.add(((Status) value).getId());
            names.add(((Status) value).getName());
        } else if (value instanceof Resolution) {
            names.add(((Resolution) value).getId());
            names.add(((Resolution) value).getName());
        } else if (value instanceof ApplicationUser) {
            names.add(((ApplicationUser) value).getName());
        } else if (value instanceof Label) {
            names.add(((Label) value).getLabel());
        } else {
            names.add(value.toString());
        }
        return names;
    }

    private String sortValue(Issue issue, String fieldName) {
        CustomField field = jira.getCustomField(fieldName);
        List<Object> values = field != null ? single(field.getValue(issue)) : systemValues((IssueImpl) issue, fieldName.toLowerCase(Locale.ENGLISH));
        if (values.isEmpty()) {
            return null;
        }
        Object value = values.get(0);
        return value instanceof Issue ? String.format("%020d", ((Issue) value).getId()) : names(value).get(names(value).size() - 1);
    }

    // ---- issue picker ----

    public Collection<IssuePickerResults> getResults(JiraServiceContext context, IssuePickerParameters parameters) {
        List<IssuePickerResults> results = new ArrayList<IssuePickerResults>();
        try {
            Query query = parseQuery(parameters.getCurrentJQL() == null ? "" : parameters.getCurrentJQL());
            List<Issue> matching = new ArrayList<Issue>();
            String text = parameters.getQuery() == null ? "" : parameters.getQuery().toLowerCase(Locale.ENGLISH);
            for (Issue issue : search(context.getLoggedInApplicationUser(), query, PagerFilter.getUnlimitedFilter()).getResults()) {
                if (issue.getKey().toLowerCase(Locale.ENGLISH).contains(text) || issue.getSummary().toLowerCase(Locale.ENGLISH).contains(text)) {
                    matching.add(issue);
                }
            }
            List<Issue> limited = new ArrayList<Issue>(matching.subList(0, Math.min(matching.size(), parameters.getLimit())));
            results.add(new IssuePickerResults(limited, "jira.ajax.autocomplete.current.search"));
        } catch (JqlParseException | SearchException exception) {
            return results;
        }
        return results;
    }
}
