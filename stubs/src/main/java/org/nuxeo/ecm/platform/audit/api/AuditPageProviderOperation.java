/* Stand-in for the platform's Audit.QueryWithPageProvider operation (not the platform's code): audit entries filtered by a page provider's predicates, sorted and paged. */
package org.nuxeo.ecm.platform.audit.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.Paginable;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.core.schema.SchemaManager;
import org.nuxeo.ecm.platform.query.api.PageProviderService;
import org.w3c.dom.Element;

@Operation(id = AuditPageProviderOperation.ID)
public class AuditPageProviderOperation {

    public static final String ID = "Audit.QueryWithPageProvider";

    @Context
    protected AuditLogger audit;

    @Context
    protected PageProviderService pageProviderService;

    @Param(name = "providerName")
    protected String providerName;

    @Param(name = "namedQueryParams", required = false)
    protected Properties namedQueryParams = new Properties();

    @Param(name = "pageSize", required = false)
    protected Integer pageSize;

    @Param(name = "currentPageIndex", required = false)
    protected Integer currentPageIndex;

    @Param(name = "sortBy", required = false)
    protected String sortBy;

    @Param(name = "sortOrder", required = false)
    protected String sortOrder;

    /** One page of entries; predicates whose parameter is blank are left out, as the platform does. */
    public static class Page extends ArrayList<LogEntry> implements Paginable<LogEntry> {

        private static final long serialVersionUID = 1L;

        private final long pages;

        Page(List<LogEntry> entries, long pages) {
            super(entries);
            this.pages = pages;
        }

        @Override
        public long getNumberOfPages() {
            return pages;
        }
    }

    @OperationMethod
    public Paginable<LogEntry> run() {
        Element definition = pageProviderService.getDefinition(providerName);
        List<LogEntry> entries = new ArrayList<>(audit.getLogEntries());
        for (Element predicate : SchemaManager.children(SchemaManager.children(definition, "whereClause").get(0), "predicate")) {
            String value = namedQueryParams.get(SchemaManager.children(predicate, "field").get(0).getAttribute("name"));
            if (value == null || value.isBlank()) {
                continue;
            }
            // Only IN, read as a comma-separated list, and plain equality are handled. Any other
            // operator in the definition, such as LIKE or BETWEEN, is matched as equality here,
            // unlike the platform.
            List<String> accepted = "IN".equals(predicate.getAttribute("operator"))
                    ? Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList())
                    : List.of(value);
            String field = predicate.getAttribute("parameter");
            // Values are compared by their string form, so a date or number matches only its exact
            // toString text, where the platform's audit query binds typed values.
            entries.removeIf(entry -> !accepted.contains(String.valueOf(entry.get(field))));
        }
        Element sort = SchemaManager.children(definition, "sort").stream().findFirst().orElse(null);
        String column = sortBy != null ? sortBy : sort == null ? null : sort.getAttribute("column");
        if (column != null) {
            Comparator<LogEntry> order = Comparator.comparing(e -> (Comparable<Object>) e.get(column),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            boolean ascending = sortOrder != null ? "ASC".equalsIgnoreCase(sortOrder)
                    : sort != null && Boolean.parseBoolean(sort.getAttribute("ascending"));
            entries.sort(ascending ? order : order.reversed());
        }
        int size = PageProviderService.pageSize(definition, pageSize);
        return new Page(PageProviderService.page(entries, size, currentPageIndex),
                size <= 0 ? 1 : (entries.size() + size - 1) / size);
    }
}
