// Stand-in for the host platform's API.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.ORM;

/** A condition on a field path: =, !=, in, not in; and/or extend this filter and return it. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSql(ORM.Query query) {
        String sql = condition(query);
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(query) + ")";
        }
        return sql;
    }

    private String condition(ORM.Query query) {
        String col = query.col(property);
        String op = cp.trim().toLowerCase();
        if ("=".equals(op) || "!=".equals(op)) {
            if (value == null) {
                return col + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
            }
            query.params.add(value);
            return col + ("=".equals(op) ? " = ?" : " <> ?");
        }
        // Only =, !=, in and not in are accepted here, and any other operator throws, whereas the
        // platform's QFilter also takes comparison operators such as >, < and like.
        if (!"in".equals(op) && !"not in".equals(op)) {
            throw new IllegalArgumentException("operator " + cp);
        }
        List<Object> values = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : value == null ? List.of() : List.of(value);
        if (values.isEmpty()) {
            return "in".equals(op) ? "1 = 0" : "1 = 1";
        }
        query.params.addAll(values);
        return col + ("in".equals(op) ? " IN (" : " NOT IN (") + "?, ".repeat(values.size() - 1) + "?)";
    }
}
