// Stand-in for the host platform's API.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The report's rows: the model's entry of the same key. */
public class ReportList extends Control {
    private final List<HyperLinkClickListener> listeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public ReportList getReportModel() {
        return this;
    }

    public DynamicObject getRowData(int row) {
        return view.getModel().getEntryEntity(getKey()).get(row);
    }

    /** A user clicks the link of the field in the row: the row becomes current. */
    public void clickHyperLink(String fieldName, int row) {
        view.getModel().setEntryCurrentRowIndex(getKey(), row);
        listeners.forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(fieldName)));
    }
}
