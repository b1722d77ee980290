// Stand-in for the accounting platform: platform services; the log service stores each log as a record.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type != ILogService.class) {
            throw new IllegalArgumentException("No service " + type.getName());
        }
        ILogService logService = log -> SaveServiceHelper.save(new DynamicObject[] {log});
        return (T) logService;
    }
}
