/*
 * A security policy that restricts members of the retail group to assets whose usage:geography
 * lists the country on their UserAccess record. checkPermission decides for a single document, and
 * RetailCountryTransformer narrows queries. Both look up the record through a privileged session,
 * so users who cannot read UserAccess documents still get a decision. UNKNOWN leaves the outcome
 * to the document's ACLs, while DENY overrides them.
 */
package amazon.devices.core.security.policies;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.api.security.Access;
import org.nuxeo.ecm.core.model.Document;
import org.nuxeo.ecm.core.query.sql.NXQL;
import org.nuxeo.ecm.core.query.sql.model.Predicate;
import org.nuxeo.ecm.core.query.sql.model.Predicates;
import org.nuxeo.ecm.core.query.sql.model.SQLQuery;
import org.nuxeo.ecm.core.query.sql.model.WhereClause;
import org.nuxeo.ecm.core.security.AbstractSecurityPolicy;
import org.nuxeo.ecm.core.security.SecurityPolicy;

public class RetailCountrySecurityPolicy extends AbstractSecurityPolicy implements SecurityPolicy {

    protected static final Log logger = LogFactory.getLog(RetailCountrySecurityPolicy.class);

    /**
     * Filled by String.format with the escaped principal name, matched against the email field,
     * and the access type; only non-version UserAccess documents match.
     */
    private static final String USERACCESS_QUERY = "SELECT * FROM Document WHERE ecm:primaryType = 'UserAccess' AND ecm:isVersion = 0 AND userAccess:email = '%s' AND userAccess:typeOfAccess = '%s'";

    public Access checkPermission(Document doc, ACP mergedAcp, NuxeoPrincipal principal, String permission,
                                  String[] resolvedPermissions, String[] additionalPrincipals) {
        // UNKNOWN is the result of every early exit, so documents without the Asset facet, assets
        // without a geography and users outside retail fall back to plain ACL evaluation.
        Access access = Access.UNKNOWN;
        // if not an Asset (to avoid all the mess in UI), don't check
        if (!doc.hasFacet("Asset")) {
            return access;
        }
        // only check Assets that have a geography value
        if (doc.getValue("usage:geography") == null || ((String[]) doc.getValue("usage:geography")).length == 0) {
            return access;
        }
        String[] assetCountries = (String[]) doc.getValue("usage:geography"); // countries proper to document
        // Only retail users are restricted by country
        if (!principal.isMemberOf("retail")) {
            return access;
        }
        // Get the country of the "retail" user and compare with asset countries
        return CoreInstance.doPrivileged(doc.getRepositoryName(), (session) -> {
            DocumentModelList userAccesses = session.query(String.format(USERACCESS_QUERY,
                    NXQL.escapeStringInner(principal.getName()),
                    "retail"));
            // Without a retail UserAccess record, no country rule applies.
            if (userAccesses == null || userAccesses.size() == 0) {
                return access;
            }
            String userCountry = (String) userAccesses.get(0).getPropertyValue("userAccess:country");
            // The lifecycle state is tested before the country, so an InActive record denies
            // access even when its country matches.
            if ("InActive".equals(userAccesses.get(0).getCurrentLifeCycleState())) {
                return Access.DENY;
            }
            if (userCountry != null) {
                // Example: with asset geography [US, DE], user country DE returns UNKNOWN and lets
                // the ACL decide, while user country FR falls through to DENY.
                if (Arrays.asList(assetCountries).contains(userCountry)) {
                    return Access.UNKNOWN;
                }
            } else {
                // A record without a country is denied every asset that has a geography.
                return Access.DENY;
            }
            return Access.DENY;
        });
    }

    public boolean isRestrictingPermission(String permission) {
        return true; // means it may restrict the permission in some cases (returns DENY)
    }

    /**
     * Returning true has the repository apply this rule to searches through the transformer below.
     */
    public boolean isExpressibleInQuery(String repositoryName) {
        return true;
    }

    /**
     * The same transformer serves every repository; it takes the repository from the principal's
     * model, not from this argument.
     */
    public SQLQuery.Transformer getQueryTransformer(String repositoryName) {
        return RETAIL_COUNTRY_TRANSFORMER;
    }

    public static final SQLQuery.Transformer RETAIL_COUNTRY_TRANSFORMER = new RetailCountryTransformer();

    /**
     * For retail users, rewrites an NXQL query by ANDing a geography condition into its WHERE
     * clause; queries from other users are returned unchanged.
     */
    public static class RetailCountryTransformer implements SQLQuery.Transformer {

        private static final long serialVersionUID = 1L;

        @Override
        public SQLQuery transform(NuxeoPrincipal principal, SQLQuery query) {
            // Only retail users are restricted by country
            if (principal.isMemberOf("retail")) {
                // Restrict the query to the user's country or documents without geography
                return CoreInstance.doPrivileged(principal.getModel().getRepositoryName(), (session) -> {
                    DocumentModelList userAccesses = session.query(String.format(USERACCESS_QUERY,
                            NXQL.escapeStringInner(principal.getName()),
                            "retail"));
                    if (userAccesses == null || userAccesses.size() == 0) {
                        // Without a retail record the query is not narrowed.
                        return query;
                    }
                    String userCountry = (String) userAccesses.get(0).getPropertyValue("userAccess:country");
                    boolean inActive = "InActive".equals(userAccesses.get(0).getCurrentLifeCycleState());
                    Predicate finalPredicate;
                    WhereClause geography = query.where;
                    // The existing condition is kept and ANDed with "user's country or no
                    // geography", or with "no geography" alone for an InActive record.
                    if (geography != null && geography.predicate != null) {
                        finalPredicate = Predicates.and(geography.predicate,
                                inActive ? Predicates.isnull("usage:geography/*") : Predicates.or(
                                        Predicates.eq("usage:geography", userCountry),
                                        Predicates.isnull("usage:geography/*")
                                )
                        );
                    } else {
                        // With no existing condition, the geography condition becomes the whole
                        // WHERE clause.
                        finalPredicate = inActive ? Predicates.isnull("usage:geography/*") : Predicates.or(
                                Predicates.eq("usage:geography", userCountry),
                                Predicates.isnull("usage:geography/*")
                        );
                    }
                    // Select, from, grouping, ordering, limit and offset are passed through
                    // unchanged; only the WHERE clause is replaced.
                    return new SQLQuery(
                            query.select,
                            query.from,
                            new WhereClause(finalPredicate),
                            query.groupBy,
                            query.having,
                            query.orderBy,
                            query.limit,
                            query.offset);
                });
            }
            return query;
        }
    }

}
