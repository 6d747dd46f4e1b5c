/*
 * Adds a "relatedDevices" array to serialized documents, listing the dc:title of each document
 * whose id is stored in relations:product. The array is written empty when that property is null
 * or empty.
 */
package amazon.devices.core.enricher;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.io.marshallers.json.enrichers.AbstractJsonEnricher;
import org.nuxeo.ecm.core.io.registry.reflect.Instantiations;
import org.nuxeo.ecm.core.io.registry.reflect.Setup;

@Setup(mode = Instantiations.SINGLETON, priority = 2000)
public class AMZDRelatedDevicesJsonEnricher extends AbstractJsonEnricher<DocumentModel> {

    public static final String NAME = "relatedDevices";

    public AMZDRelatedDevicesJsonEnricher() {
        super(NAME);
    }

    @Override
    public void write(JsonGenerator jg, DocumentModel enriched) throws IOException {
        String[] ids = (String[]) enriched.getPropertyValue("relations:product");
        // The array is opened and closed whatever the property holds, so the field is always
        // present in the JSON.
        jg.writeArrayFieldStart(NAME);
        if (ids != null && ids.length > 0){
            List<String> titles = new ArrayList<>();
            // The product documents are loaded with a system session rather than the session of
            // the enriched document.
            CoreSession session = CoreInstance.getCoreSessionSystem(null);

            // The stored ids are turned into IdRefs and fetched in one call. Titles are written in
            // the order that call returns the documents.
            titles.addAll(session.getDocuments(Arrays.stream(ids).map(IdRef::new).toArray(DocumentRef[]::new))
                    .stream().map(product -> (String)product.getPropertyValue("dc:title")).collect(Collectors.toList()));
            for(String title : titles){
                jg.writeString(title);
            }
        }
        jg.writeEndArray();
    }
}
