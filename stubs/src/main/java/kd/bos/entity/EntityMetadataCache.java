// Stand-in for the accounting platform: entity metadata, read from metadata/<entity>.json on the class path.
package kd.bos.entity;

import kd.bos.dataentity.entity.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name, Store.refs(name));
    }
}
