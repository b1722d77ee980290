package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcRptHelper {
    /**
     * The current period of the org's cost account, 0 when there is none.
     */
    public static Long getCurrPeriod(Long orgId, Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "currentperiod",
            new QFilter[] {new QFilter("id", "=", costAccountId), new QFilter("calorg", "=", orgId)});
        return costAccount == null ? 0L : costAccount.getLong("currentperiod");
    }
}
