package kd.macc.aca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AcaCalcRangeHelper {
    /**
     * The cost objects with a calculation result for the org, cost account and period, narrowed to
     * one cost center when one is given.
     */
    public static Set<Long> getCalResultAndPlanCostObject(Long orgId, Long costAccountId, Long periodId,
        Long costCenterId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            filter.and("costcenter", "=", costCenterId);
        }
        Set<Long> costObjectIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("aca_calcresult", "costobject",
            new QFilter[] {filter})) {
            costObjectIds.add(row.getLong("costobject"));
        }
        return costObjectIds;
    }
}
