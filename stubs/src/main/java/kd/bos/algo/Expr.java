// Stand-in for the accounting platform: the expressions of DataSet select/filter and of query
// select lists (field names, number and string literals, comparisons, case when ... end, aliases).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only a single comparison, or one case when ... then ... else ... end over fields and plain
 * literals, is read, with an optional alias; arithmetic, parentheses, function calls and and/or
 * are not parsed and make parse throw, whereas the platform's DataSet expressions accept them.
 */
public final class Expr {
    private static final Pattern TOKEN = Pattern
        .compile("\\s*('[^']*'|\\d+(?:\\.\\d+)?[Ll]?|[A-Za-z_][\\w.]*|!=|<>|>=|<=|==|[=<>])");

    private final List<String> tokens = new ArrayList<>();
    private final List<String> fields = new ArrayList<>();
    private final Function<Function<String, Object>, Object> body;
    private final String name;
    private int pos;

    private Expr(String item) {
        Matcher m = TOKEN.matcher(item);
        for (int at = 0; !item.substring(at).trim().isEmpty(); at = m.end()) {
            if (!m.region(at, item.length()).lookingAt()) {
                throw new IllegalArgumentException("Cannot read expression: " + item);
            }
            tokens.add(m.group(1));
        }
        body = expr();
        if (pos < tokens.size() && "as".equalsIgnoreCase(tokens.get(pos))) {
            pos++;
        }
        name = pos < tokens.size() ? tokens.get(pos++) : item.trim();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in: " + item);
        }
    }

    /** Parses one select item: an expression, optionally followed by [as] alias. */
    public static Expr parse(String item) {
        return new Expr(item);
    }

    /** The alias, or the item's own text when it has none. */
    public String getName() {
        return name;
    }

    /** The field names the expression reads. */
    public List<String> getFields() {
        return fields;
    }

    public Object eval(Function<String, Object> field) {
        return body.apply(field);
    }

    private Function<Function<String, Object>, Object> expr() {
        if (!"case".equalsIgnoreCase(peek())) {
            return comparison();
        }
        pos++;
        expect("when");
        Function<Function<String, Object>, Object> when = comparison();
        expect("then");
        Function<Function<String, Object>, Object> then = expr();
        expect("else");
        Function<Function<String, Object>, Object> otherwise = expr();
        expect("end");
        return row -> Boolean.TRUE.equals(when.apply(row)) ? then.apply(row) : otherwise.apply(row);
    }

    private Function<Function<String, Object>, Object> comparison() {
        Function<Function<String, Object>, Object> left = atom();
        String op = peek();
        if (op == null || !op.matches("!=|<>|>=|<=|==|[=<>]")) {
            return left;
        }
        pos++;
        Function<Function<String, Object>, Object> right = atom();
        return row -> {
            Object a = left.apply(row);
            Object b = right.apply(row);
            if (a == null || b == null) {
                return false;
            }
            int c = compare(a, b);
            switch (op) {
                case ">": return c > 0;
                case ">=": return c >= 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case "!=":
                case "<>": return c != 0;
                default: return c == 0;
            }
        };
    }

    private Function<Function<String, Object>, Object> atom() {
        String t = tokens.get(pos++);
        if (t.startsWith("'")) {
            String text = t.substring(1, t.length() - 1);
            return row -> text;
        }
        if (Character.isDigit(t.charAt(0))) {
            String digits = t.replaceAll("[Ll]$", "");
            Object number = digits.contains(".") ? new BigDecimal(digits) : (Object) Long.valueOf(digits);
            return row -> number;
        }
        fields.add(t);
        return row -> row.apply(t);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private void expect(String word) {
        if (!word.equalsIgnoreCase(peek())) {
            throw new IllegalArgumentException("Expected " + word + " at " + peek());
        }
        pos++;
    }

    /** Numbers by value whatever their type, dates by time, anything else by its text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** A value that equals another one's key when the two compare equal (for grouping and joins). */
    public static Object key(Object v) {
        if (v instanceof Number) {
            return toBigDecimal(v).stripTrailingZeros();
        }
        return v instanceof Character ? String.valueOf(v) : v;
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }
}
