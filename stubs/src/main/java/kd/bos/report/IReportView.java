// Stand-in for the host platform's API.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
