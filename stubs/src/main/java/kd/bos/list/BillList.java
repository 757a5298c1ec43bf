// Stand-in for the host platform's API.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return view.getCurrentRow();
    }
}
