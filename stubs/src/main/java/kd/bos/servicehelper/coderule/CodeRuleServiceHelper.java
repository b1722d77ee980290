// Stand-in for the accounting platform: bill numbers from the bos_coderule record of the entity (bizobject): its
// prefix and the next serial, zero-padded to five digits. The serial is stored back.
package kd.bos.servicehelper.coderule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        List<Map<String, Object>> rules = Store.find("bos_coderule", new QFilter[] {new QFilter("bizobject", "=", entity)});
        if (rules.isEmpty()) {
            throw new IllegalStateException("No code rule for " + entity);
        }
        Map<String, Object> rule = rules.get(0);
        long serial = rule.get("serial") == null ? 1 : ((Number) rule.get("serial")).longValue() + 1;
        rule.put("serial", serial);
        return rule.get("prefix") + String.format("%05d", serial);
    }
}
