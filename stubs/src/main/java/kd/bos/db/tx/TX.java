// Stand-in for the host platform's API.
package kd.bos.db.tx;

public class TX {
    /** A savepoint on the store's one connection. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
