// Stand-in for the accounting platform: operations. "save" stores the objects; "unaudit" turns audited bills (billstatus
// C) back into saved ones (A) and fails on any other.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects,
        OperateOption option) {
        // Only "save" and "unaudit" run in this stub, unlike the platform, which runs any
        // operation the entity defines.
        if (!"save".equals(operation)) {
            throw new IllegalArgumentException("Unsupported operation " + operation);
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objects) {
            Store.save(obj);
            ids.add(obj.getLong("id"));
        }
        // Saving here always succeeds with no errors, unlike the platform, whose save runs its
        // validators and can return errors.
        return new OperationResult(ids, new ArrayList<>());
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        if (!"unaudit".equals(operation)) {
            throw new IllegalArgumentException("Unsupported operation " + operation);
        }
        List<Object> ids = new ArrayList<>();
        List<ValidateResult> errors = new ArrayList<>();
        for (Object pk : pks) {
            Map<String, Object> record = Store.get(entity, ((Number) pk).longValue());
            if (record != null && "C".equals(record.get("billstatus"))) {
                record.put("billstatus", "A");
                ids.add(pk);
            } else {
                errors.add(new ValidateResult("Bill " + pk + " is not audited."));
            }
        }
        return new OperationResult(ids, errors);
    }
}
