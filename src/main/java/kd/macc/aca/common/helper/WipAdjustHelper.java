/*
 * Queries cost adjustment bills whose id is in the given set and returns id, bill number and
 * status for each one found; ids that match nothing simply produce no row.
 */
package kd.macc.aca.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WipAdjustHelper {
    /**
     * Id, bill number and status of these cost adjustment bills.
     */
    public static DynamicObjectCollection getCostAdjustBills(Set<Long> costAdjustIds) {
        return QueryServiceHelper.query("cal_costadjust_subentity", "id,billno,billstatus",
            new QFilter[] {new QFilter("id", "in", costAdjustIds)});
    }
}
