// Stand-in for the accounting platform: one row of a DataSet. Getters return boxed values, and
// null stays null.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : ((Number) v).longValue();
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : ((Number) v).intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return Expr.toBigDecimal(get(field));
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }
}
