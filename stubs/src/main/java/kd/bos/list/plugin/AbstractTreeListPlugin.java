// Stand-in for the host platform's API.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.TreeListModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractTreeListPlugin extends AbstractFormPlugin {

    public TreeListModel getTreeModel() {
        return ((FormView) getView()).getTreeModel();
    }

    public FormView getTreeListView() {
        return (FormView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((FormView) getView()).getSelectedRows();
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void listRowClick(ListRowClickEvent e) {
    }

    public void search(SearchEnterEvent e) {
    }
}
