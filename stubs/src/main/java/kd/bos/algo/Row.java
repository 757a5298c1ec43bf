// Stand-in for the host platform's API.
package kd.bos.algo;

import java.util.Map;

/** One row of a DataSet; a NULL reads as null. */
public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : ((Number) v).intValue();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : ((Number) v).longValue();
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }
}
