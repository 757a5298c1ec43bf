// Stand-in for the host platform's API.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

/** In-process lock: tryLock fails while anyone holds the same id. */
public class DLock {
    private static final Set<String> HELD = new HashSet<>();
    private final String id;

    private DLock(String id) {
        this.id = id;
    }

    public static DLock create(String id) {
        return new DLock(id);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            return HELD.add(id);
        }
    }

    public void unlock() {
        synchronized (HELD) {
            HELD.remove(id);
        }
    }
}
