// Stand-in for the accounting platform: an entity's metadata: its name and reference fields.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class MainEntityType {
    private final String name;
    private final Map<String, String> refs;

    MainEntityType(String name, Map<String, String> refs) {
        this.name = name;
        this.refs = refs;
    }

    public String getName() {
        return name;
    }

    /** A BasedataProp for a reference field; null for any other field. */
    public IDataEntityProperty findProperty(String field) {
        return refs.containsKey(field) ? new BasedataProp() : null;
    }
}
