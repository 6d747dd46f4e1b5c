/* Stand-in for the platform's XMap (not the platform's code): fills an @XObject class's @XNode fields from an element. */
package org.nuxeo.common.xmap;

import java.lang.reflect.Field;

import org.nuxeo.common.xmap.annotation.XNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMap {

    public static <T> T load(Element element, Class<T> klass) {
        try {
            T object = klass.getDeclaredConstructor().newInstance();
            for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    XNode node = field.getAnnotation(XNode.class);
                    if (node == null) {
                        continue;
                    }
                    // Reads only "@name", "." or a direct child, as a String; the platform's XMap
                    // also follows nested paths and converts to the field's type.
                    String value = read(element, node.value());
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(object, value);
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot map " + klass.getName(), e);
        }
    }

    private static String read(Element element, String path) {
        if (path.startsWith("@")) {
            return element.hasAttribute(path.substring(1)) ? element.getAttribute(path.substring(1)) : null;
        }
        if (path.isEmpty() || ".".equals(path)) {
            return element.getTextContent().trim();
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && path.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }
}
