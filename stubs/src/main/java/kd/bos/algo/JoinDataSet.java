// Stand-in for the host platform's API.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.ORM;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String leftKey;
    private String rightKey;
    private String fields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftKey, String rightKey) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        fields = ORM.translate(String.join(",", leftFields), n -> "L." + ORM.q(n), true) + ", "
                + ORM.translate(String.join(",", rightFields), n -> "R." + ORM.q(n), true);
        return this;
    }

    public DataSet finish() {
        List<Object> params = new ArrayList<>(left.params);
        params.addAll(right.params);
        return new DataSet("SELECT " + fields + " FROM (" + left.sql + ") L " + type.name() + " JOIN (" + right.sql
                + ") R ON L." + ORM.q(leftKey) + " = R." + ORM.q(rightKey), params);
    }
}
