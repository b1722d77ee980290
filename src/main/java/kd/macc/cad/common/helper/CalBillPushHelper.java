/*
 * Fills the base unit of each parameter map from the material master. It gathers the material ids
 * of all params, runs one query, builds a material-to-base-unit map and writes the units back into
 * the same maps.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalBillPushHelper {
    /**
     * Sets each param's baseunit to the base unit of its material; a material without one leaves the
     * param as it is.
     */
    public static void updateParamsUnit(Set<Map<String, Object>> params) {
        // A set, so a material shared by many params is queried once.
        Set<Object> materialIds = new HashSet<>(16);
        params.forEach(param -> materialIds.add(param.get("material")));
        Map<Long, Long> baseUnits = new HashMap<>(16);
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id,baseunit",
            new QFilter[] {new QFilter("id", "in", materialIds)})) {
            // Materials with base unit 0 stay out of the map, so their params keep whatever
            // baseunit they already had.
            if (material.getLong("baseunit") != 0) {
                baseUnits.put(material.getLong("id"), material.getLong("baseunit"));
            }
        }
        for (Map<String, Object> param : params) {
            Object material = param.get("material");
            // The material value is cast to Number, so Integer and Long ids both match the Long
            // keys; a value that is not a number throws ClassCastException.
            Long baseUnit = material == null ? null : baseUnits.get(((Number) material).longValue());
            if (baseUnit != null) {
                param.put("baseunit", baseUnit);
            }
        }
    }
}
