// Stand-in for the host platform's API.
package kd.bos.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeListModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The host's view of a form, a list or a report, opened from a show parameter as the host does:
 * model and controls from the metadata, the plug-ins named there, registerListener, then
 * afterCreateNewData (or the record's load), afterBindData. A list (ListShowParameter) shows the
 * rows of its billFormId entity and takes the plug-ins and toolbar items that entity names for its
 * list page; a report (ReportShowParameter) fills its filter fields and queries at once. The public
 * members outside IFormView are the user's side: clicks, answers, selections.
 */
public class FormView implements IReportView {
    private final FormShowParameter parameter;
    private final FormView parent;
    private final String selectorField;
    private final MainEntityType entity;
    private final JSONObject items;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Set<AbstractFormPlugin>> listeners = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final TreeListModel treeModel = new TreeListModel();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private ConfirmCallBackListener confirm;
    private String confirmMessage;
    private Object returnData;
    private boolean closed;

    private FormView(FormShowParameter parameter, FormView parent, String selectorField) {
        this.parameter = parameter;
        this.parent = parent;
        this.selectorField = selectorField;
        boolean list = parameter instanceof ListShowParameter;
        entity = EntityMetadataCache.getDataEntityType(list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId());
        JSONObject form = list ? entity.getMeta().getJSONObject(parameter.getFormId()) : entity.getMeta();
        JSONObject page = list ? EntityMetadataCache.readMeta(parameter.getFormId()) : form;
        if (page != null && page.getJSONObject("controls") != null) {
            page.getJSONObject("controls").forEach((key, className) -> {
                Control control = OperationServiceHelper.newInstance((String) className);
                control.init(key, this);
                controls.put(key, control);
            });
        }
        items = form == null ? null : form.getJSONObject("items");
        model = list ? null : new DataModel(this, entity);
        JSONArray pluginNames = form == null ? null : form.getJSONArray("plugins");
        for (Object name : pluginNames == null ? new JSONArray() : pluginNames) {
            AbstractFormPlugin plugin = OperationServiceHelper.newInstance((String) name);
            plugin.setView(this);
            plugins.add(plugin);
        }
        EventObject event = new EventObject(this);
        fire(p -> p.registerListener(event));
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        if (list) {
            selectedRows = ((ListShowParameter) parameter).getListSelectedRowCollection();
            fire(p -> ((AbstractTreeListPlugin) p).initTreeToolbar(event));
        } else if (pk != null) {
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, entity));
        } else if (parameter instanceof ReportShowParameter) {
            ((ReportShowParameter) parameter).getQueryParam().getFilter().getFilterItems().forEach((key, value) -> {
                if (entity.getProperty(key) != null) {
                    model.initValue(key, value);
                }
            });
        }
        if (pk == null) {
            fire(p -> p.afterCreateNewData(event));
        }
        if (parameter instanceof ReportShowParameter) {
            List<SortAndFilterEvent> columns = new ArrayList<>();
            reportRowType().getProperties().forEach(c -> columns.add(new SortAndFilterEvent(c.getName())));
            fire(p -> ((AbstractReportFormPlugin) p).setSortAndFilter(columns));
        }
        fire(p -> p.afterBindData(event));
        if (parameter instanceof ReportShowParameter) {
            query();
        }
    }

    /** The host opens a form for a show parameter. */
    public static FormView open(FormShowParameter parameter) {
        return new FormView(parameter, null, null);
    }

    public DataModel getModel() {
        return model;
    }

    public MainEntityType getEntity() {
        return entity;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** The tree of a tree list page. */
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public void listen(AbstractFormPlugin plugin, String kind, String... keys) {
        for (String key : keys) {
            listeners.computeIfAbsent(kind + key, k -> new LinkedHashSet<>()).add(plugin);
        }
    }

    private Set<AbstractFormPlugin> listenersOf(String kind, String... keys) {
        Set<AbstractFormPlugin> found = new LinkedHashSet<>();
        for (String key : keys) {
            found.addAll(listeners.getOrDefault(kind + key, Set.of()));
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** The form is opened when its metadata is here; every form shown is kept. */
    @Override
    public void showForm(FormShowParameter child) {
        shownForms.add(child);
        String target = child instanceof ListShowParameter ? ((ListShowParameter) child).getBillFormId() : child.getFormId();
        if (EntityMetadataCache.readMeta(target) != null) {
            children.add(new FormView(child, this, null));
        }
    }

    /** Opens a field's selector; what is picked there fills the field. */
    public FormView showSelector(ListShowParameter selector, String field) {
        shownForms.add(selector);
        FormView view = new FormView(selector, this, field);
        children.add(view);
        return view;
    }

    /**
     * The platform shows these notifications on the page; this stub only records each text,
     * prefixed with its kind, for getMessages.
     */
    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    /**
     * The platform opens a message box with the buttons that options name; this stub ignores
     * options and keeps the message and listener until answer is called.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessage = message;
        confirm = listener;
    }

    @Override
    public Map<String, String> getPageCache() {
        return pageCache;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * beforeDoOperation, the operation by its type in the metadata, afterDoOperation. Deleting
     * entry rows with none selected starts nothing; a refusal is shown as error notifications.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String[] operation = entity.getOperation(operateKey);
        if ("deleteentry".equals(operation[1]) && this.<EntryGrid>getControl(operation[2]).getSelectRows().length == 0) {
            return null;
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new DefaultEntityOperate(operateKey));
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        switch (operation[1]) {
            case "save":
            case "delete":
            case "enable":
            case "disable":
                DynamicObject[] objects = model != null ? new DynamicObject[]{model.getDataEntity()}
                        : BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), entity);
                result = OperationServiceHelper.execute(operateKey, entity, objects, option);
                if (model != null && "save".equals(operation[1]) && result.isSuccess()) {
                    parameter.setStatus(OperationStatus.EDIT);
                }
                break;
            case "deleteentry":
                EntryGrid grid = getControl(operation[2]);
                model.deleteEntryRows(operation[2], grid.getSelectRows());
                break;
            case "new":
            case "modify":
                BaseShowParameter bill = new BaseShowParameter();
                bill.setFormId(entity.getName());
                if ("modify".equals(operation[1])) {
                    bill.setStatus(OperationStatus.EDIT);
                    bill.setPkId(currentRow.getPrimaryKeyValue());
                }
                BeforeShowBillFormEvent show = new BeforeShowBillFormEvent(bill);
                fire(p -> ((AbstractTreeListPlugin) p).beforeShowBill(show));
                showForm(bill);
                break;
            default:
                break;
        }
        if (!result.isSuccess()) {
            // The message of a validation refusal is the join of its errors: each error is shown instead.
            List<String> errors = result.getAllErrorOrValidateInfo();
            (errors.isEmpty() ? Collections.singletonList(result.getMessage()) : errors).forEach(this::showErrorNotification);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        } else if (selectorField != null && returnData instanceof ListSelectedRowCollection) {
            Object[] pks = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
            if (pks.length > 0) {
                parent.model.setValue(selectorField, ((ListShowParameter) parameter).isMultiSelect() ? pks : pks[0]);
            }
        }
    }

    /** Lists read their rows when asked, so there is nothing to redraw. */
    @Override
    public void updateView(String key) {
    }

    /**
     * The platform shows or hides the controls on the page; this stub only records the flag for
     * isVisible, which treats an unrecorded key as visible.
     */
    @Override
    public void setVisible(Boolean shown, String... keys) {
        for (String key : keys) {
            visible.put(key, shown);
        }
    }

    public Boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public List<String> getMessages() {
        return messages;
    }

    public String getConfirmMessage() {
        return confirm == null ? null : confirmMessage;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    /** A user clicks a button. */
    public void click(String key) {
        EventObject event = new EventObject(getControl(key));
        listenersOf("click:", key).forEach(p -> p.click(event));
    }

    /** A user clicks a toolbar item: beforeItemClick, then unless cancelled itemClick and the item's operation. */
    public void itemClick(String itemKey) {
        String[] item = items.getString(itemKey).split(",");
        Set<AbstractFormPlugin> targets = listenersOf("item:", itemKey, item[0]);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, item[1]);
        targets.forEach(p -> p.beforeItemClick(before));
        if (!before.isCancel()) {
            ItemClickEvent click = new ItemClickEvent(this, itemKey, item[1]);
            targets.forEach(p -> p.itemClick(click));
            invokeOperation(item[1]);
        }
    }

    /** A user answers the pending confirmation. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result));
    }

    /** A user selects list rows; the last is the current one. */
    public void selectRows(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            currentRow = new ListSelectedRow(pk);
            selectedRows.add(currentRow);
        }
    }

    public void clickRow(Object pk) {
        selectRows(pk);
        fire(p -> ((AbstractTreeListPlugin) p).listRowClick(new ListRowClickEvent(this)));
    }

    public void search(String text) {
        fire(p -> ((AbstractTreeListPlugin) p).search(new SearchEnterEvent(text)));
    }

    /** A user picks rows in a list opened to choose from: they go back to the opener. */
    public void pick(Object... pks) {
        selectRows(pks);
        returnDataToParent(selectedRows);
        close();
    }

    /** The keys of the list's rows: its filters and those the plug-ins add for the tree node. */
    public List<Object> getListRows() {
        ListFilterParameter filter = ((ListShowParameter) parameter).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(filter.getQFilters());
        filters.add(filter.getFilter());
        BuildTreeListFilterEvent event = new BuildTreeListFilterEvent();
        fire(p -> ((AbstractTreeListPlugin) p).buildTreeListFilter(event));
        filters.addAll(event.getQFilters());
        return QueryServiceHelper.queryPrimaryKeys(entity.getName(), filters.toArray(new QFilter[0]), null, -1);
    }

    private DynamicObjectType reportRowType() {
        return entity.getEntries().values().iterator().next();
    }

    /**
     * A user queries the report: the filter fields that hold a value make the filter (a multi
     * field gives its objects), the form plug-ins verify it, the data plug-in's rows fill the list.
     */
    public void query() {
        FilterInfo filter = new FilterInfo();
        for (DynamicProperty field : entity.getProperties()) {
            Object value = model.getValue(field.getName());
            if (value instanceof MulBasedataDynamicObjectCollection) {
                DynamicObjectCollection objects = new DynamicObjectCollection();
                ((MulBasedataDynamicObjectCollection) value).forEach(row -> objects.add(row.getDynamicObject("fbasedataid")));
                value = objects.isEmpty() ? null : objects;
            }
            if (value != null && !"id".equals(field.getName())) {
                filter.addFilterItem(field.getName(), value);
            }
        }
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        for (AbstractFormPlugin plugin : plugins) {
            if (!((AbstractReportFormPlugin) plugin).verifyQuery(queryParam)) {
                return;
            }
        }
        AbstractReportListDataPlugin data = OperationServiceHelper.newInstance(entity.getMeta().getString("dataplugin"));
        DynamicObjectType rowType = reportRowType();
        DynamicObjectCollection rows = model.getEntryEntity(rowType.getName());
        rows.clear();
        for (Row row : data.query(queryParam, null)) {
            DynamicObject reportRow = new DynamicObject(rowType);
            rowType.getProperties().forEach(c -> reportRow.set(c.getName(), c.convert(row.get(c.getName()))));
            rows.add(reportRow);
        }
    }
}
