// Stand-in for the accounting platform: a DataSet holds its rows in memory and walks them with a
// cursor. Every operation works on the rows not yet read and returns a new DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements AutoCloseable {
    private final String[] fields;
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(String[] fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    private List<Map<String, Object>> rest() {
        return rows.subList(next, rows.size());
    }

    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(rest()));
    }

    /** Appends the other set's rows, column by column in order, under this set's field names. */
    public DataSet union(DataSet other) {
        List<Map<String, Object>> all = new ArrayList<>(rest());
        for (Map<String, Object> row : other.rest()) {
            Map<String, Object> renamed = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                renamed.put(fields[i], row.get(other.fields[i]));
            }
            all.add(renamed);
        }
        return new DataSet(fields, all);
    }

    public DataSet select(String[] items) {
        return select(items, rest());
    }

    private static DataSet select(String[] items, List<Map<String, Object>> source) {
        Expr[] exprs = Arrays.stream(items).map(Expr::parse).toArray(Expr[]::new);
        List<Map<String, Object>> out = new ArrayList<>(source.size());
        for (Map<String, Object> row : source) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Expr e : exprs) {
                values.put(e.getName(), e.eval(row::get));
            }
            out.add(values);
        }
        return new DataSet(Arrays.stream(exprs).map(Expr::getName).toArray(String[]::new), out);
    }

    public DataSet filter(String expression) {
        Expr e = Expr.parse(expression);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rest()) {
            if (Boolean.TRUE.equals(e.eval(row::get))) {
                out.add(row);
            }
        }
        return new DataSet(fields, out);
    }

    /** Each key is "field", "field asc" or "field desc"; nulls come first in ascending order. */
    public DataSet orderBy(String[] keys) {
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (String key : keys) {
            String[] parts = key.trim().split("\\s+");
            Comparator<Map<String, Object>> one = Comparator.comparing(row -> row.get(parts[0]),
                Comparator.nullsFirst(Expr::compare));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        List<Map<String, Object>> sorted = new ArrayList<>(rest());
        sorted.sort(order);
        return new DataSet(fields, sorted);
    }

    public DataSet distinct() {
        Map<List<Object>, Map<String, Object>> unique = new LinkedHashMap<>();
        for (Map<String, Object> row : rest()) {
            unique.putIfAbsent(keyOf(row, fields), row);
        }
        return new DataSet(fields, new ArrayList<>(unique.values()));
    }

    private static List<Object> keyOf(Map<String, Object> row, String[] names) {
        List<Object> key = new ArrayList<>(names.length);
        for (String name : names) {
            key.add(Expr.key(row.get(name)));
        }
        return key;
    }

    public GroupBy groupBy(String[] keys) {
        return new GroupBy(keys, rest());
    }

    public Join leftJoin(DataSet right) {
        return new Join(rest(), right.rest());
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    /**
     * Closing does nothing in this stub, since its rows sit in memory, unlike the platform's
     * DataSet, which releases the resources behind its rows when it is closed.
     */
    @Override
    public void close() {
    }

    public static class RowMeta {
        private final String[] fieldNames;

        RowMeta(String[] fieldNames) {
            this.fieldNames = fieldNames;
        }

        public String[] getFieldNames() {
            return fieldNames.clone();
        }
    }

    /** Rows grouped by the key fields, in order of first appearance, with the named fields summed. */
    public static class GroupBy {
        private final String[] keys;
        private final List<Map<String, Object>> source;
        private final List<String> sums = new ArrayList<>();

        GroupBy(String[] keys, List<Map<String, Object>> source) {
            this.keys = keys;
            this.source = source;
        }

        public GroupBy sum(String field) {
            sums.add(field);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Map<String, Object> row : source) {
                Map<String, Object> group = groups.computeIfAbsent(keyOf(row, keys), k -> {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String key : keys) {
                        values.put(key, row.get(key));
                    }
                    sums.forEach(sum -> values.put(sum, BigDecimal.ZERO));
                    return values;
                });
                for (String sum : sums) {
                    if (row.get(sum) != null) {
                        group.put(sum, ((BigDecimal) group.get(sum)).add(Expr.toBigDecimal(row.get(sum))));
                    }
                }
            }
            List<String> names = new ArrayList<>(Arrays.asList(keys));
            names.addAll(sums);
            return new DataSet(names.toArray(new String[0]), new ArrayList<>(groups.values()));
        }
    }

    /**
     * Every left row joined to each right row whose key equals its own, or to nothing. The selected
     * fields are read from the two rows together, the left row's values first.
     */
    public static class Join {
        private final List<Map<String, Object>> left;
        private final List<Map<String, Object>> right;
        private String leftKey;
        private String rightKey;
        private String[] items = new String[0];

        Join(List<Map<String, Object>> left, List<Map<String, Object>> right) {
            this.left = left;
            this.right = right;
        }

        public Join on(String leftField, String rightField) {
            leftKey = leftField;
            rightKey = rightField;
            return this;
        }

        public Join select(String[] fields) {
            items = fields;
            return this;
        }

        public Join select(String[] leftFields, String[] rightFields) {
            List<String> all = new ArrayList<>(Arrays.asList(leftFields));
            all.addAll(Arrays.asList(rightFields));
            return select(all.toArray(new String[0]));
        }

        public DataSet finish() {
            List<Map<String, Object>> joined = new ArrayList<>();
            for (Map<String, Object> l : left) {
                Object key = Expr.key(l.get(leftKey));
                List<Map<String, Object>> matches = new ArrayList<>();
                for (Map<String, Object> r : right) {
                    if (key != null && key.equals(Expr.key(r.get(rightKey)))) {
                        matches.add(r);
                    }
                }
                if (matches.isEmpty()) {
                    matches.add(new LinkedHashMap<>());
                }
                for (Map<String, Object> r : matches) {
                    Map<String, Object> both = new LinkedHashMap<>(r);
                    both.putAll(l);
                    joined.add(both);
                }
            }
            return DataSet.select(items, joined);
        }
    }
}
