/*
 * Answers two process-costing questions through queries. The first is which of the given cost
 * accounts use process costing or production allocation. The second is whether one cost object has
 * process costing enabled.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProcessCostHelper {
    /**
     * Those cost accounts that use process costing or production allocation.
     */
    public static Set<Long> getEnableProcessCostOrProdAllocCostAccount(Set<Long> costAccountIds) {
        // The two flags are joined with or, so an account with either one set qualifies.
        QFilter enabled = new QFilter("enableprocesscost", "=", Boolean.TRUE)
            .or(new QFilter("enableprodalloc", "=", Boolean.TRUE));
        Set<Long> ids = new HashSet<>(16);
        // The id filter and the flag filter are passed together, so only accounts in the given set
        // that also have a flag set come back.
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id",
            new QFilter[] {new QFilter("id", "in", costAccountIds), enabled})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static boolean costObjectEnableProcessCost(Long costObjectId) {
        DynamicObject costObject = QueryServiceHelper.queryOne("cad_costobject", "enableprocesscost",
            new QFilter[] {new QFilter("id", "=", costObjectId)});
        // A cost object that is not found counts as not using process costing.
        return costObject != null && costObject.getBoolean("enableprocesscost");
    }
}
