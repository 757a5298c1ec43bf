// Stand-in for the host platform's API.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

/** Opens formId as a list of the billFormId entity's rows. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean multiSelect;
    private boolean showApproved;
    private int f7Style;
    private boolean showTitle;
    private boolean lookUp;
    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * Unlike the platform's list parameter, which applies these settings when it opens the list,
     * this stub only stores showApproved, f7Style, showTitle and lookUp and never reads them back.
     */
    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection rows) {
        this.listSelectedRowCollection = rows;
    }
}
