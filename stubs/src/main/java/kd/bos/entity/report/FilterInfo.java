// Stand-in for the host platform's API.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/** The report's filter: a value per filter field that holds one. */
public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public void addFilterItem(String key, Object value, String compareType) {
        items.put(key, value);
    }

    public Object getValue(String key) {
        return items.get(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = items.get(key);
        return v == null ? null : new BigDecimal(v.toString());
    }

    public Map<String, Object> getFilterItems() {
        return items;
    }
}
