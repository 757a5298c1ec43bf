// Stand-in for the host platform's API.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.ORM;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /** Counts the field's values where the source has that column, else the rows; named after it. */
    public GroupbyDataSet count(String name) {
        boolean column = ORM.columns(source.sql, source.params).contains(name.toLowerCase());
        aggregates.add((column ? "COUNT(" + DataSet.col(name) + ")" : "COUNT(*)") + " AS " + ORM.q(name));
        return this;
    }

    public GroupbyDataSet max(String name) {
        aggregates.add("MAX(" + DataSet.col(name) + ") AS " + ORM.q(name));
        return this;
    }

    public DataSet finish() {
        String groups = Arrays.stream(keys).map(DataSet::col).collect(Collectors.joining(", "));
        return new DataSet("SELECT " + groups + ", " + String.join(", ", aggregates) + " FROM (" + source.sql
                + ") T GROUP BY " + groups, source.params);
    }
}
