/*
 * Reads the key columns set on the cost account's keycolentry and pairs each one with the cost
 * object property of the same name. The result is keyed by column name, so a repeated key column
 * leaves one entry.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcKeycolHelper {
    /**
     * The key columns of the cost account: key column -> (the cost object field of that name, its
     * property in the cost object metadata).
     */
    public static Map<String, Tuple2<String, IDataEntityProperty>> getWipAdjustKeyColFieldMap(Long orgId,
        Long costAccountId, boolean isWipAdjust) {
        // The cost object metadata is fetched once and then searched for every key column.
        MainEntityType costObjectType = EntityMetadataCache.getDataEntityType("cad_costobject");
        Map<String, Tuple2<String, IDataEntityProperty>> fieldMap = new HashMap<>(16);
        // The filter needs both the account id and its calculation org, so an account that belongs
        // to another org gives an empty map.
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "keycolentry.keycol keycol",
            new QFilter[] {new QFilter("id", "=", costAccountId), new QFilter("calorg", "=", orgId)})) {
            String keycol = row.getString("keycol");
            // Both the key and the first element of the tuple are the column name itself; the
            // second is whatever findProperty returns for that name.
            fieldMap.put(keycol, new Tuple2<>(keycol, costObjectType.findProperty(keycol)));
        }
        return fieldMap;
    }
}
