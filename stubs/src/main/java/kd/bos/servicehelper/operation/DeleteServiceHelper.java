// Stand-in for the accounting platform: removes records.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.Store;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (Map<String, Object> record : Store.find(entity, filters)) {
            count += Store.remove(entity, ((Number) record.get("id")).longValue()) ? 1 : 0;
        }
        return count;
    }

    public static int delete(MainEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Store.remove(type.getName(), ((Number) pk).longValue()) ? 1 : 0;
        }
        return count;
    }
}
