// Stand-in for the accounting platform: saves objects as records; new objects and rows get ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.save(obj);
        }
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
