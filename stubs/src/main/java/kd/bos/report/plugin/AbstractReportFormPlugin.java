// Stand-in for the host platform's API.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    public void setSortAndFilter(List<SortAndFilterEvent> events) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
