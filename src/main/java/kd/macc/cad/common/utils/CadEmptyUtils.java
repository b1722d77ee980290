/*
 * Gives overloaded emptiness checks, one per type. The overload is chosen by the static type at
 * the call site, so the same zero value counts as empty as a Long or BigDecimal but is checked
 * differently elsewhere. A DynamicObject is empty only when it is null.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Emptiness checks: null, a zero number, an empty string, collection or map.
 */
public class CadEmptyUtils {
    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    public static boolean isEmpty(BigDecimal value) {
        // Uses signum, so zero at any scale, such as 0.00, counts as empty, which
        // equals(BigDecimal.ZERO) would not do.
        return value == null || value.signum() == 0;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(DynamicObject value) {
        return value == null;
    }
}
