/*
 * Static helpers for documents in a tree: filling unset properties from a parent, walking up to an
 * ancestor, mirroring a folder path under another root, computing approval flags, and summarising
 * sizes and related names through queries. The class holds no state beyond constants. The tree,
 * copy and query helpers work through a CoreSession that is either passed in or taken from a
 * document, and the ones that create or save documents write at once.
 */
package amazon.devices.core.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bouncycastle.util.Arrays;
import org.elasticsearch.common.Strings;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.blobholder.BlobHolder;
import org.nuxeo.ecm.core.query.sql.NXQL;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.elasticsearch.api.EsScrollResult;
import org.nuxeo.elasticsearch.query.NxQueryBuilder;
import org.nuxeo.runtime.api.Framework;

public class AMZDUtils {

    /**
     * Exact, case-sensitive value that marks an approval flag as set in calculateWorkflowCode.
     */
    private static final String YES="Yes";
    /**
     * Template filled with a folder id by getFolderSize. It matches every live, non-trashed,
     * non-hidden Asset document at any depth below that folder, not only direct children.
     */
    private static final String FETCH_ALL_NON_FOLDERISH_CHILDREN_QUERY = "SELECT * FROM DOCUMENT WHERE ecm:mixinType != 'HiddenInNavigation' AND ecm:isVersion = 0 AND ecm:isTrashed = 0 AND ecm:mixinType = 'Asset' AND ecm:ancestorId = '%s'";
    /**
     * Number of documents fetched per scroll batch.
     */
    private static final int ES_BATCH_LIMIT = 20;
    /**
     * Lifetime of the scroll context between one batch fetch and the next.
     */
    private static final long ES_KEEP_ALIVE_MILLISECONDS = 3600000; // one hour
    /**
     * Index i labels a multiple of K to the power i, so formatSize picks the label by how many
     * whole factors of 1024 the value holds.
     */
    private static final String[] UNITS = new String[] { "Bytes", "KB", "MB", "GB", "TB" };
    private static final long K = 1024;

    /**
     * Returns whole weeks from now until date, truncated toward zero; a date in the past gives 0.
     * Example: a date 20 days ahead gives 20 / 7 = 2.
     */
    public static long calculateWeeks(Calendar date) {
        Calendar today = Calendar.getInstance();
        long diff = date.getTimeInMillis() - today.getTimeInMillis();
        if (diff < 0) return 0;
        return diff / (60 * 60 * 24 * 7 * 1000);
    }

    /**
     * For each of the child's schemas that the parent also has, fills every null child property
     * with the parent's value for the same key, keeping non-null child values. Only the in-memory
     * model changes; nothing is saved. If either argument is null, the child comes back unchanged.
     */
    public static DocumentModel inheritMetadata(DocumentModel child, DocumentModel parent) {
        if (parent == null || child == null) {
            return child;
        }
        String[] schemas = child.getSchemas();
        for (String schema : schemas) {
            if (!parent.hasSchema(schema)) {
                continue;
            }
            Map<String, Object> properties = child.getProperties(schema);
            for (String key : properties.keySet()) {
                if (properties.get(key) == null) {
                    child.setProperty(schema, key, parent.getProperty(schema, key));
                }
            }
        }

        return child;
    }


    /**
     * Applies the same fill-from-parent rule as inheritMetadata, but only to the listed schemas,
     * skipping any that the parent or the child lacks. The list must be non-null whenever both
     * documents are present.
     */
    public static DocumentModel inheritSchemaMetadata(DocumentModel child, DocumentModel parent,List<String> schemas) {
        if (parent == null || child == null) {
            return child;
        }
        for (String schema : schemas) {
            if (!parent.hasSchema(schema)) {
                continue;
            }
            if (!child.hasSchema(schema)) {
                continue;
            }

            Map<String, Object> properties = child.getProperties(schema);
            for (String key : properties.keySet()) {
                if (properties.get(key) == null) {
                    child.setProperty(schema, key, parent.getProperty(schema, key));
                }
            }
        }
        return child;
    }

    /**
     * Copies each listed XPath value from source to target, skipping paths whose Property is null
     * on either side. The target is saved after every copied property, so copying three paths
     * means three saves.
     */
    public static void syncSharedPropertyByXPath(CoreSession session, DocumentModel target, DocumentModel source, List<String> propertyXPaths) {
        for (String propertyXPath : propertyXPaths) {
            if (null == source.getProperty(propertyXPath) || null == target.getProperty(propertyXPath)) {
                continue;
            }
            target.setPropertyValue(propertyXPath, source.getPropertyValue(propertyXPath));
            session.saveDocument(target);
        }
    }

    /**
     * Walks up from the asset's parent until it reaches a type listed in
     * Constant.DOCTYPE.PROJECT_TYPES. It returns null on reaching a Domain first or running out of
     * parents; the asset itself is never tested.
     */
    public static DocumentModel getParentProject(DocumentModel asset, CoreSession session){
        DocumentModel parent = session.getParentDocument(asset.getRef());
        if (parent == null){
            return parent;
        }
        while(parent != null && !Constant.DOCTYPE.PROJECT_TYPES.contains(parent.getType())){
            if ("Domain".equals(parent.getType())){
                return null;
            }
            parent = session.getParentDocument(parent.getRef());
        }
        return parent;
    }

    /**
     * Uses the same upward walk as getParentProject, but for one exact type name. The type is
     * checked before the Domain test, so asking for "Domain" returns the domain itself rather than
     * null.
     */
    public static DocumentModel getParent(DocumentModel child, String type, CoreSession session) {
        DocumentModel parent = session.getParentDocument(child.getRef());
        while(parent != null && !parent.getType().equals(type)) {
            if ("Domain".equals(parent.getType())) {
                return null;
            }
            parent = session.getParentDocument(parent.getRef());
        }
        return parent;
    }

    /**
     * Builds a seven-character flag string with one position per approval kind, in the order copy,
     * requester, utterance, legal, tm, accessibility, retailer. A position becomes '1' when the
     * parent's need_ flag is "Yes" and the asset's has_ flag is not. Example: the parent needs
     * copy and legal and the asset already has copy, giving "0001000".
     */
    public static String calculateWorkflowCode(DocumentModel parent, DocumentModel asset){
        StringBuilder code = new StringBuilder("0000000");
        if(parent.getPropertyValue("approval:need_copy")!=null && YES.equals(parent.getPropertyValue("approval:need_copy"))
                && !YES.equals(asset.getPropertyValue("approval:has_copy"))){
            code.setCharAt(0, '1');
        }
        if(parent.getPropertyValue("approval:need_requester")!=null && YES.equals(parent.getPropertyValue("approval:need_requester"))
                && !YES.equals(asset.getPropertyValue("approval:has_requester"))){
            code.setCharAt(1, '1');
        }
        if(parent.getPropertyValue("approval:need_utterance")!=null && YES.equals(parent.getPropertyValue("approval:need_utterance"))
                && !YES.equals(asset.getPropertyValue("approval:has_utterance"))){
            code.setCharAt(2, '1');
        }
        if(parent.getPropertyValue("approval:need_legal")!=null && YES.equals(parent.getPropertyValue("approval:need_legal"))
                && !YES.equals(asset.getPropertyValue("approval:has_legal"))){
            code.setCharAt(3, '1');
        }
        if(parent.getPropertyValue("approval:need_tm")!=null && YES.equals(parent.getPropertyValue("approval:need_tm"))
                && !YES.equals(asset.getPropertyValue("approval:has_tm"))){
            code.setCharAt(4, '1');
        }
        if(parent.getPropertyValue("approval:need_accessibility")!=null && YES.equals(parent.getPropertyValue("approval:need_accessibility"))
                && !YES.equals(asset.getPropertyValue("approval:has_accessibility"))){
            code.setCharAt(5, '1');
        }
        if(parent.getPropertyValue("approval:need_retailer")!=null && YES.equals(parent.getPropertyValue("approval:need_retailer"))
                && !YES.equals(asset.getPropertyValue("approval:has_retailer"))){
            code.setCharAt(6, '1');
        }
        return code.toString();
    }


    /**
     * Recreates under destRoot the chain of folders from just below sourceRoot down to source,
     * reusing same-named children and creating missing ones, then returns the deepest folder. It
     * returns null when source or destRoot is not a folder.
     */
    public static DocumentModel ReplicateFolder(DocumentRef source, String sourceRoot, DocumentRef destRoot, CoreSession session) {
        if (!session.getDocument(source).isFolder() || !session.getDocument(destRoot).isFolder()) {
            // if either of them is not folder we should just skip
            return null;
        }
        Stack<DocumentRef> pathStack = new Stack<DocumentRef>();
        DocumentModel docTemp = session.getDocument(source);
        // Collects source and its ancestors, deepest first, while their path still contains
        // sourceRoot without equalling it, so the root itself is never copied. Example: source
        // /a/root/x/y with sourceRoot /a/root pushes y, then x. If source is sourceRoot, nothing
        // is pushed and destRoot is returned.
        while (docTemp.getPathAsString().indexOf(sourceRoot) > -1 && !docTemp.getPathAsString().equals(sourceRoot)) {
            pathStack.push(docTemp.getRef());
            docTemp = session.getDocument(docTemp.getParentRef());
        }

        DocumentModel dest = session.getDocument(destRoot);
        // Popping yields the shallowest folder first, so each level is found or created inside the
        // one just handled: x under destRoot, then y under x.
        while (!pathStack.isEmpty()) {
            DocumentRef docRef = pathStack.pop();
            String folderName = session.getDocument(docRef).getName();
            if (session.hasChild(dest.getRef(), folderName)) {
                dest = session.getChild(dest.getRef(), folderName);
            } else {
                // A new folder takes the source folder's name and document type, so a later run
                // finds it through hasChild instead of creating a duplicate.
                dest = session.createDocumentModel(dest.getPathAsString(), folderName, session.getDocument(docRef).getType());
                dest.setPropertyValue("dc:title", session.getDocument(docRef).getPropertyValue("dc:title"));
                dest = session.createDocument(dest);
            }
        }
        return dest;
    }

    /**
     * Sums the blob lengths of the assets below doc, read from the Elasticsearch index rather than
     * the repository. Each loop step fetches the next batch from the previous result and stops at
     * the first empty batch; the scroll is then cleared. Assets without a blob add nothing.
     */
    public static long getFolderSize(DocumentModel doc) {
        ElasticSearchService ess = Framework.getService(ElasticSearchService.class);
        NxQueryBuilder nxQueryBuilder = new NxQueryBuilder(doc.getCoreSession())
                .nxql(String.format(FETCH_ALL_NON_FOLDERISH_CHILDREN_QUERY, doc.getId()))
                .limit(ES_BATCH_LIMIT);
        EsScrollResult scrollResult = ess.scroll(nxQueryBuilder, ES_KEEP_ALIVE_MILLISECONDS);

        long size = 0L;
        while (!scrollResult.getDocuments().isEmpty()) {
            DocumentModelList documents = scrollResult.getDocuments();
            for (DocumentModel document : documents) {
                Blob blob = getBlob(document);
                if (blob == null) {
                    continue;
                }
                size += blob.getLength();
            }
            scrollResult = ess.scroll(scrollResult);
        }
        ess.clearScroll(scrollResult);
        return size;
    }

    /**
     * Returns the document's main blob through its BlobHolder adapter, or null when the document
     * is null or has no such adapter.
     */
    public static Blob getBlob(DocumentModel doc) {
        if (doc == null) {
            return null;
        }
        BlobHolder bh = doc.getAdapter(BlobHolder.class);
        if (bh == null) {
            return null;
        }
        return bh.getBlob();
    }

    /**
     * Picks the unit from the count of whole 1024 steps in value and prints two decimals in the
     * default locale. Example: 1536 gives log10(1536) / log10(1024) ≈ 1.06, so digitGroups is 1
     * and the result is 1536 / 1024 = "1.50 KB". The value -1 comes back as "-1".
     */
    public static String formatSize(long value) {
        if (value == -1L) {
            return "-1";
        }
        if (value == 0) {
            return "0 Byte";
        }
        int digitGroups = (int) (Math.log10(value) / Math.log10(K));
        return String.format("%.2f %s", value / Math.pow(K, digitGroups), UNITS[digitGroups]);
    }

    /**
     * Finds the Codename documents whose codename:device matches any id in relations:product and
     * returns their non-empty market names in query order, duplicates included. It returns an
     * empty array when no ids are set.
     */
    public static String[] getMarketNames(final DocumentModel documentModel) {
        final ArrayList<String> marketNames = new ArrayList<>();
        final String[] productIds = (String[]) documentModel.getPropertyValue("relations:product");
        if (Arrays.isNullOrEmpty(productIds)) {
            return marketNames.toArray(new String[0]);
        }
        // ids are escaped so that quotes in them cannot alter the query
        final String joinedIds = Stream.of(productIds)
                .map(String::valueOf)
                .map(NXQL::escapeStringInner)
                .collect(Collectors.joining("','"));
        // The joined ids are wrapped in outer quotes, so ids p1 and p2 give the clause IN
        // ('p1','p2').
        final DocumentModelList codeNameDocs = documentModel.getCoreSession().query(String.format("SELECT * FROM Codename WHERE codename:device IN (%s) ", "'" + joinedIds + "'"));
        for (final DocumentModel doc : codeNameDocs) {
            final String marketName = (String) doc.getPropertyValue("codename:market_name");
            if (!Strings.isNullOrEmpty(marketName)) marketNames.add(marketName);
        }
        return marketNames.toArray(new String[0]);
    }
}
