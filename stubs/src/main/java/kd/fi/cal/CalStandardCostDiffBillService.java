// Stand-in for the inventory accounting application's service that builds cost adjustment bills.
// It groups the params by srcbillid_difftype_createtype and makes one cal_costadjust_subentity
// bill per group: the header from the group's shared fields, one entry per param with the rest.
package kd.fi.cal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalStandardCostDiffBillService {
    private static final List<String> HEADER = Arrays.asList("calorg", "costaccount", "currency", "period", "bookdate",
        "bizdate", "billstatus", "biztype", "billtype", "createtype", "difftype", "remark", "srcsys");

    /** Returns, by group key, the "id" and "billno" of the bill made for the group. */
    public Map<String, Map<String, Object>> buildCostAdjustBill(Set<Map<String, Object>> params) {
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> param : params) {
            String key = param.get("srcbillid") + "_" + param.get("difftype") + "_" + param.get("createtype");
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(param);
        }
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> group : groups.entrySet()) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
            Map<String, Object> first = group.getValue().get(0);
            HEADER.forEach(field -> bill.set(field, first.get(field)));
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (Map<String, Object> param : group.getValue()) {
                DynamicObject entry = entries.addNew();
                param.forEach((field, value) -> {
                    if (!HEADER.contains(field)) {
                        entry.set(field, value);
                    }
                });
            }
            bill.set("billno", CodeRuleServiceHelper.getNumber("cal_costadjust_subentity", bill,
                String.valueOf(first.get("calorg"))));
            SaveServiceHelper.save(new DynamicObject[] {bill});
            Map<String, Object> info = new HashMap<>();
            info.put("id", bill.getLong("id"));
            info.put("billno", bill.getString("billno"));
            result.put(group.getKey(), info);
        }
        return result;
    }
}
