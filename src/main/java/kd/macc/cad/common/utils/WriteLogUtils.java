/*
 * Builds a bos_log object and passes it to the given log service. The record holds the user of the
 * given context, the operation name, the message, the entity and the app, and is stamped with the
 * time of the call.
 */
package kd.macc.cad.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Writes operation logs.
 */
public class WriteLogUtils {
    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String message,
        String entity, String app) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
        // The user comes from the context passed in, not from RequestContext.get().
        log.set("user", ctx.getCurrUserId());
        log.set("opname", opName);
        log.set("opdescription", message);
        log.set("bizobj", entity);
        log.set("bizapp", app);
        log.set("optime", new Date());
        logService.addLog(log);
    }
}
