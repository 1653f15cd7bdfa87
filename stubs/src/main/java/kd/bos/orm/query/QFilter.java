// Stand-in for the platform: a query condition, evaluated here on the stored objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/**
 * Evaluates the condition in memory against stored objects: matches tests this filter's own
 * property, then folds in each chained and/or filter in the order added, strictly left to right,
 * so a.and(b).or(c) means (a and b) or c. A property that yields several values passes when any
 * one value passes, and a property that yields none counts as one null. compare turns objects into
 * their primary keys and enums into text, treats null, blank, false and zero as equal, and
 * otherwise compares as dates, then booleans, then numbers when either side is a Number, else as
 * text. It returns null for an unparsable date, so "=" fails and "!=" passes.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean isField;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** With isField, value names another field of the same object. */
    public QFilter(String property, String cp, Object value, boolean isField) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.isField = isField;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether a stored object passes; the row context names the entry row a query is on. */
    public boolean matches(DynamicObject stored, Map<String, DynamicObject> rowContext) {
        boolean result = test(stored, rowContext);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && other.matches(stored, rowContext) : result || other.matches(stored, rowContext);
        }
        return result;
    }

    private boolean test(DynamicObject stored, Map<String, DynamicObject> rowContext) {
        List<Object> left = DataStore.values(stored, property, rowContext);
        if (left.isEmpty()) {
            left = Collections.singletonList(null);
        }
        Object right = isField ? DataStore.values(stored, (String) value, rowContext).stream().findFirst().orElse(null) : value;
        for (Object v : left) {
            if (test(v, right)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object v, Object right) {
        Integer c;
        switch (cp) {
            case "=":
                return Integer.valueOf(0).equals(compare(v, right));
            case "!=":
            case "<>":
                return !Integer.valueOf(0).equals(compare(v, right));
            case ">":
                return (c = compare(v, right)) != null && v != null && c > 0;
            case ">=":
                return (c = compare(v, right)) != null && v != null && c >= 0;
            case "<":
                return (c = compare(v, right)) != null && v != null && c < 0;
            case "<=":
                return (c = compare(v, right)) != null && v != null && c <= 0;
            case "in":
                return in(v, right);
            case "not in":
                return !in(v, right);
            case "like":
                return v != null && like(v.toString(), String.valueOf(right));
            case "not like":
                return v == null || !like(v.toString(), String.valueOf(right));
            case "is null":
                return empty(v);
            case "is not null":
                return !empty(v);
            default:
                throw new IllegalArgumentException("Unknown compare type " + cp);
        }
    }

    private static boolean in(Object v, Object right) {
        Collection<?> items = right instanceof Collection ? (Collection<?>) right
                : right instanceof Object[] ? Arrays.asList((Object[]) right) : Collections.singletonList(right);
        for (Object item : items) {
            if (Integer.valueOf(0).equals(compare(v, item))) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return text.matches(regex.toString());
    }

    private static boolean empty(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** Compares two values the way the database would; null when they cannot be compared. */
    public static Integer compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (empty(a) || empty(b)) {
            Object other = empty(a) ? b : a;
            if (empty(other) || other instanceof Boolean && !(Boolean) other
                    || other instanceof Number && new BigDecimal(other.toString()).signum() == 0) {
                return 0;
            }
            return empty(a) ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            return x == null || y == null ? null : Long.compare(x.getTime(), y.getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(v.toString());
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean toBoolean(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal toNumber(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
