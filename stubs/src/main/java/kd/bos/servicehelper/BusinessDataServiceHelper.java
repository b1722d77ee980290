// Stand-in for the accounting platform: loads whole records as fresh objects, references resolved into base data.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    /** Every field of the matching records, whatever the select list names. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Store.find(entity, filters).stream().map(r -> Store.toObject(entity, r)).toArray(DynamicObject[]::new);
    }

    /** The records with these ids, in the order given; ids not stored are left out. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            Map<String, Object> record = Store.get(type.getName(), ((Number) pk).longValue());
            if (record != null) {
                objects.add(Store.toObject(type.getName(), record));
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entity, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }
}
