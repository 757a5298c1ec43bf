// Stand-in for the host platform's API.
package kd.bos.db.tx;

import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.orm.ORM;

/** Closing it keeps what was done since it opened, or undoes it once markRollback was called. */
public class TXHandle implements AutoCloseable {
    private final Savepoint savepoint;
    private boolean rollback;

    TXHandle() {
        try {
            savepoint = ORM.connection().setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            if (rollback) {
                ORM.connection().rollback(savepoint);
            } else {
                ORM.connection().releaseSavepoint(savepoint);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
