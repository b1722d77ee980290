// Stand-in for the accounting platform: calls a service of another application by name. The one registered service is
// the stand-in for the inventory accounting's CalStandardCostDiffBillService.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.fi.cal.CalStandardCostDiffBillService;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("fi.cal.CalStandardCostDiffBillService", new CalStandardCostDiffBillService());
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object target = SERVICES.get(cloud + "." + app + "." + service);
        if (target == null) {
            throw new IllegalArgumentException("No service " + cloud + "." + app + "." + service);
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
        throw new IllegalArgumentException("No method " + method + " on " + service);
    }
}
