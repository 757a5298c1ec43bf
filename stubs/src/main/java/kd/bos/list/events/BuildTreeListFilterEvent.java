// Stand-in for the host platform's API.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent {
    private final List<QFilter> qFilters = new ArrayList<>();
    private boolean cancel;

    public void addQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Cancelled, the host adds no filter of its own for the node; it adds none anyway. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
