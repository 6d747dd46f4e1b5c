/*
 * Maps an XML "metadataToCopy" contribution onto a document type and a source/destination field
 * pair, with the document type used as the descriptor id.
 */
package amazon.devices.core.descriptors;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.nuxeo.common.xmap.annotation.XNode;
import org.nuxeo.common.xmap.annotation.XObject;
import org.nuxeo.runtime.model.Descriptor;

/**
 * Descriptor class for metadata copy descriptions
 *
 */
@XObject("metadataToCopy")
public class MetadataToCopyDescriptor implements Descriptor {

    @XNode("@documentType")
    protected String documentType;

    @XNode("@source")
    protected String source;

    @XNode("@destination")
    protected String destination;

    /**
     * Descriptor id is the document type
     */
    @Override
    public String getId() {
        return documentType;
    }

    /**
     * Builds a new pair on each call, with the source on the left and the destination on the
     * right, so callers can change it without touching the descriptor's fields.
     */
    public Pair<String, String> getMetadata() {
        return new MutablePair<>(source, destination);
    }
}
