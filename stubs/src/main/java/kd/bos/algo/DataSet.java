// Stand-in for the host platform's API.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.orm.ORM;

/** Lazy SQL: each call wraps the SQL before it as a sub-query; rows are read on iteration. */
public class DataSet implements Iterable<Row> {
    final String sql;
    final List<Object> params;

    public DataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    static String col(String name) {
        return "T." + ORM.q(name);
    }

    private DataSet wrap(String select, String tail) {
        return new DataSet("SELECT " + select + " FROM (" + sql + ") T" + tail, params);
    }

    public DataSet select(String... fields) {
        return wrap(ORM.translate(String.join(",", fields), DataSet::col, true), "");
    }

    public DataSet where(String condition) {
        return wrap("*", " WHERE " + ORM.translate(condition, DataSet::col, false));
    }

    public DataSet addField(String expression, String alias) {
        return wrap("T.*, " + ORM.translate(expression + " as " + alias, DataSet::col, true), "");
    }

    public DataSet copy() {
        return new DataSet(sql, params);
    }

    public int count(String field, boolean distinct) {
        String count = distinct ? "COUNT(DISTINCT " + col(field) + ")" : "COUNT(*)";
        return ((Number) ORM.rows("SELECT " + count + " AS C FROM (" + sql + ") T", params).get(0).get("c")).intValue();
    }

    public DataSet union(DataSet other) {
        List<Object> all = new ArrayList<>(params);
        all.addAll(other.params);
        return new DataSet("SELECT * FROM (" + sql + ") A UNION ALL SELECT * FROM (" + other.sql + ") B", all);
    }

    /** Rows are read into memory on iteration, so nothing stays open. */
    public void close() {
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /**
     * Each iteration reruns the SQL, so the same DataSet can be read again here. The platform's
     * DataSet is used up by one pass and needs copy() to be read twice.
     */
    @Override
    public Iterator<Row> iterator() {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> row : ORM.rows(sql, params)) {
            rows.add(new Row(row));
        }
        return rows.iterator();
    }
}
