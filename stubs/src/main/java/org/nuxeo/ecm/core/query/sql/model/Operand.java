/* Stand-in for the platform's NXQL operands (not the platform's code): field references, literals and literal lists. */
package org.nuxeo.ecm.core.query.sql.model;

import java.io.Serializable;
import java.util.List;

public abstract class Operand implements Serializable {

    private static final long serialVersionUID = 1L;

    public static class Reference extends Operand {

        private static final long serialVersionUID = 1L;

        public final String name;

        public Reference(String name) {
            this.name = name;
        }
    }

    public static class Literal extends Operand {

        private static final long serialVersionUID = 1L;

        /**
         * The value is kept as a plain object, where the platform has typed literal classes such
         * as StringLiteral and IntegerLiteral.
         */
        public final Object value;

        public Literal(Object value) {
            this.value = value;
        }
    }

    public static class LiteralList extends Operand {

        private static final long serialVersionUID = 1L;

        public final List<Object> values;

        public LiteralList(List<Object> values) {
            this.values = values;
        }
    }
}
