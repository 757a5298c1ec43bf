// Stand-in for the host platform's API.
package kd.bos.report.events;

public class SortAndFilterEvent {
    private final String columnKey;
    private boolean filter = true;
    private boolean sort = true;

    public SortAndFilterEvent(String columnKey) {
        this.columnKey = columnKey;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }
}
