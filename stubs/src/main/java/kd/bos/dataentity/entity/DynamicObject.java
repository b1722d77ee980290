// Stand-in for the accounting platform: an entity's values by field name. Equality is identity.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Expr;

public class DynamicObject {
    final String entity;
    final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entity) {
        this.entity = entity;
    }

    /** Walks a dotted path through DynamicObject values; anything else on the way gives null. */
    public Object get(String path) {
        Object current = this;
        for (String name : path.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).values.get(name);
        }
        return current;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public long getLong(String path) {
        Object v = get(path);
        return v == null ? 0L : ((Number) v).longValue();
    }

    public int getInt(String path) {
        Object v = get(path);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : String.valueOf(v);
    }

    public BigDecimal getBigDecimal(String path) {
        return Expr.toBigDecimal(get(path));
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection(entity));
    }
}
