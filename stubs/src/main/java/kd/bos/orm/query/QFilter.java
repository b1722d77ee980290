// Stand-in for the accounting platform: a query condition, and(...) and or(...) applied left to right. Numbers compare
// by value whatever their type; a missing number or reference reads as 0, a missing boolean as
// false, a missing text as ""; a Character compares as a String.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.Expr;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nexts = new ArrayList<>();
    private final List<Boolean> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nexts.add(filter);
        ands.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nexts.add(filter);
        ands.add(false);
        return this;
    }

    /** Whether a row passes, its fields read by path through the given function. */
    public boolean test(Function<String, Object> row) {
        boolean pass = matches(row.apply(property));
        for (int i = 0; i < nexts.size(); i++) {
            pass = ands.get(i) ? pass && nexts.get(i).test(row) : pass || nexts.get(i).test(row);
        }
        return pass;
    }

    /** Adds the paths that this filter and those joined to it read. */
    public void collectProperties(Collection<String> into) {
        into.add(property);
        nexts.forEach(f -> f.collectProperties(into));
    }

    private boolean matches(Object v) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : null;
        Object sample = values == null ? value : values.stream().filter(x -> x != null).findFirst().orElse(null);
        if (v == null) {
            v = sample instanceof Number ? 0L : sample instanceof Boolean ? Boolean.FALSE : sample == null ? null : "";
        }
        if ("in".equalsIgnoreCase(cp)) {
            Object field = v;
            return values.stream().anyMatch(x -> equal(field, x));
        }
        if (v == null || value == null) {
            return false;
        }
        int c = Expr.compare(v, value);
        switch (cp) {
            case "=": return c == 0;
            case "!=":
            case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("Unknown operator " + cp);
        }
    }

    private static boolean equal(Object a, Object b) {
        return a != null && b != null && Expr.compare(a, b) == 0;
    }
}
