/*
 * Runs the list page for initial schemes, with a cloud/application tree beside the list and
 * handlers for the toolbar actions. The tree is built once from the platform's subsystem tree and
 * stored as JSON in the page cache under TREE_NODE_CACHE. Search, focus, row-click sync and the
 * list filter all deserialize that cached copy. Operations are checked in beforeDoOperation, and
 * several are deferred to confirm dialogs whose callbacks read ids stashed in the page cache.
 * Dimension allotment runs allotDimension, then the modal picker, then closedCallBack, then
 * updateAllotRecords, so the cache keys written early in that path must exist before the later
 * handlers run.
 */
package kd.imsc.imic.formplugin.initialscheme;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;
import kd.imsc.imic.common.ImicBizException;
import kd.imsc.imic.common.InitIalSchemeUtil;
import kd.imsc.imic.common.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * list plugin
 */
public class InitialSchemeListPlugin extends AbstractImbdBdTreeListPlugin implements TreeNodeClickListener {
    /**
     * Used only by updateAllotRecords, to log a failed allotment before the transaction is rolled
     * back.
     */
    private static final Log logger = LogFactory.getLog(InitialSchemeListPlugin.class);
    //树节点类型：云
    private static final String CLOUD = "CLOUD";
    //树节点类型：应用
    private static final String APP = "APP";
    //按钮标识：分配：分配维度数据
    private static final String ALLOT_DIMENSIONALITY = "allotdimensionality";
    //按钮标识：查看进度看板
    private static final String VIEW_PRO = "viewpro";
    //预览
    private static final String PREVIEW = "preview";
    //树控件标识
    private static final String CTRL_TREEVIEW = "treeview";
    //临时缓存key：云、应用树组装
    private static final String TREE_NODE_CACHE = "treenodecache";
    //临时缓存key：查询次数
    private static final String SEARCH_TEXT_TIME = "searchText_time";
    //重置确认框标识
    private static final String RESET_SETTING_CONFIRM = "resetsetting_confirm";
    //维度选择关闭回调标识
    private static final String DIMENSION_CLOSE_BACK = "dimensionCloseBack";
    //临时缓存key：当前方案已分配的维度数据
    private static final String ALLOT_FOR_DIMENSION_DATA = "allotForDimensionData";
    //重置设置按钮标识
    private static final String RESETSETTING = "resetsetting";
    //分配：分配维度数据
    private static final String ALLOTDIMENSIONALITY = "allotdimensionality";
    //启用确认框回调标识
    private static final String ENABLE_CONFIRM = "enableConfirm";
    //删除确认框回调标识
    private static final String DELETE_CONFIRM = "deleteConfirm";
    //维度分配确认回调删除标识完成记录
    private static final String DELETE_COMPLETE_UNIT = "deleteCompleteUnit";
    //选择的维度类型ID
    private static final String DIMENSIONID = "dimension";


    /**
     * 事件注册
     *
     * @param e EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the tree's click listener so treeNodeClick(TreeNodeEvent) is
        // called; the null check skips registration when the form has no control with the treeview
        // key.
        super.registerListener(e);
        TreeView tv = this.getControl(CTRL_TREEVIEW);
        if (tv != null) {
            tv.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void initTreeToolbar(EventObject evt) {
        // Builds the base toolbar first, then hides its new, edit and delete buttons, so the
        // cloud/app tree taken from the subsystem tree cannot be edited from this page.
        super.initTreeToolbar(evt);
        // 隐藏新增、编辑、删除按钮
        getView().setVisible(Boolean.FALSE, "btnnew","btnedit","btndel");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // getFocusNode looks up the tree model's current node id in the cached tree. When nothing
        // matches it returns null, and the method exits without touching the form status.
        TreeNode focusNode = getFocusNode();
        if (Objects.isNull(focusNode)){
            return;
        }
        Object nodeData = focusNode.getData();
        // Node data holds the node type string; the comparison ignores case, so "app" and "APP"
        // both count. For an application node, its id is passed as the custom parameter bizapp so
        // a new scheme opens with that application filled in.
        if (nodeData != null && APP.equalsIgnoreCase(nodeData.toString())) {
            // 如果是应用节点则新增自动带入应用
            e.getParameter().setCustomParam("bizapp", focusNode.getId());
        }
        // 单据状态改为查看态
        if (!OperationStatus.ADDNEW.equals(e.getParameter().getStatus())) {
            // Any status other than ADDNEW, such as opening an existing row for edit, is forced to
            // VIEW, so schemes opened from this list are read-only.
            e.getParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs when the page is created and builds the tree once. The serialized root goes into
        // the page cache before the control is filled, because every later lookup (search, focus,
        // list filter) reads that cached copy and never queries the control.
        super.afterCreateNewData(e);
        TreeView tree = this.getView().getControl(CTRL_TREEVIEW);
        TreeNode root = buildRootNode();
        // 将树缓存至页面缓存，后续查找、高亮使用
        getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
        // 树控件添加节点
        tree.addNode(root);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the tblrefresh item is handled. It rebuilds the tree, overwrites the cached JSON
        // and then replaces every node in the control, so the cache and the control hold the same
        // structure again.
        if ("tblrefresh".equals(itemKey)) {
            // 刷新按钮
            TreeNode root = buildRootNode();
            getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
            TreeView tree = this.getControl(CTRL_TREEVIEW);
            tree.deleteAllNodes();
            tree.addNode(root);
        }
    }

    /**
     * 构建应用、云树
     *
     * @return TreeNode
     */
    private TreeNode buildRootNode() {
        // Takes the subsystem tree from BizAppServiceHelp and moves its top-level children onto
        // the tree model's own root. The returned node is therefore the model root, and its ids
        // line up with getTreeModel().getCurrentNodeId(). search assumes the children are clouds
        // whose own children are applications.
        TreeNode rootNode = (TreeNode)BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, false);
        TreeNode sysRoot = getTreeModel().getRoot();
        List<TreeNode> children = rootNode.getChildren();
        sysRoot.addChildren(children);
        return sysRoot;
    }


    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Search works on the cached tree and never on the control.
        TreeView treeView = this.getControl(CTRL_TREEVIEW);
        String searchText = searchEnterEvent.getText();
        String searchTextFormCache = getPageCache().get("searchText");
        String treeNodeFromCache = getPageCache().get(TREE_NODE_CACHE);
        // Only two levels below the root are flattened into allNode: clouds and their direct
        // children. Deeper nodes are never matched.
        TreeNode root = SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
        //云
        List<TreeNode> cloudNode = root.getChildren();
        //应用
        List<TreeNode> appNode = new ArrayList<>();
        for (TreeNode tn : cloudNode) {
            if (tn.getChildren() != null) {
                appNode.addAll(tn.getChildren());
            }
        }
        List<TreeNode> allNode = new ArrayList<>();
        allNode.add(root);
        allNode.addAll(cloudNode);
        allNode.addAll(appNode);

        // 若查询内容与本次相同，则高亮下一个符合条件节点
        if (searchText.equals(searchTextFormCache)) {
            // 先从缓存中查找数据
            searchByPageCache(treeView);
        } else {
            // 若不相同，则重新查找
            List<TreeNode> list = new ArrayList<>();
            // Matching is a plain, case-sensitive substring test on the display text. Results keep
            // the order root, clouds, apps, so a cloud whose name contains the text is focused
            // before any application that matches.
            for (TreeNode node : allNode) {
                if (node.getText().contains(searchText)) {
                    list.add(node);
                }
            }

            // With no match only a tip is shown and searchText is not cached, so entering the same
            // text again runs the full search again instead of cycling.
            if (list.isEmpty()) {
                getView().showTipNotification(String
                    .format(ResManager.loadKDString("不存在与“%s”的相关数据", "InitialSchemeListPlugin_0",
                        "imsc-imic-platform"), searchText));
            } else {
                // The first match is focused now. Focusing is repeated through treeNodeClick,
                // which also expands the node, and the parent is expanded so the node is visible.
                TreeNode focusNode = list.get(0);
                treeView.focusNode(focusNode);
                treeNodeClick(focusNode.getId());
                treeView.expand(focusNode.getParentid());
                // Caches the text and sets the cycle index to "1", because index 0 is already
                // shown. The match list is cached so that repeated searches do not scan the tree
                // again.
                getPageCache().put("searchText", searchText);
                getPageCache().put(SEARCH_TEXT_TIME, "1");
                // 将匹配到的数据放入缓存，后续只取缓存即可
                getPageCache().put("searchData", SerializationUtils.toJsonString(list));
            }
        }
    }

    /**
     * 从缓存中获取数据
     */
    private void searchByPageCache(TreeView treeView) {
        // SEARCH_TEXT_TIME holds the index of the next cached match to focus, and it defaults to 1
        // when blank. With 3 matches, the first search shows index 0 and stores 1. Repeats show 1
        // (store 2), then 2 (store 3), and then, since 3 > 3 is false, wrap to 0 and store "1"
        // again. With one match the focus stays on index 0.
        String searchTextTimeString = getPageCache().get(SEARCH_TEXT_TIME);
        int searchTextTime = 1;
        if (StringUtils.isNotBlank(searchTextTimeString)) {
            searchTextTime = Integer.parseInt(searchTextTimeString);
        }
        String searchDataString = getPageCache().get("searchData");
        // Without cached match data a repeated search does nothing, not even a tip.
        if (searchDataString != null) {
            List<TreeNode> listFormCache =
                SerializationUtils.fromJsonStringToList(searchDataString, TreeNode.class);
            if (!listFormCache.isEmpty()) {
                // 列表大于需要高亮的次数则查找下一条记录，否则全部查找完成后则高亮第一条
                if (listFormCache.size() > searchTextTime) {
                    // Same focus, expand-self and expand-parent sequence as the first hit in
                    // search, followed by advancing the stored index by one.
                    TreeNode focusNode = listFormCache.get(searchTextTime);
                    treeView.focusNode(focusNode);
                    treeNodeClick(focusNode.getId());
                    treeView.expand(focusNode.getParentid());
                    getPageCache().put(SEARCH_TEXT_TIME, String.valueOf((searchTextTime + 1)));
                } else {
                    // Wrap-around case: all matches have been shown, so focus returns to the first
                    // one and the index restarts at 1.
                    TreeNode focusNode = listFormCache.get(0);
                    treeView.focusNode(focusNode);
                    treeNodeClick(focusNode.getId());
                    treeView.expand(focusNode.getParentid());
                    getPageCache().put(SEARCH_TEXT_TIME, "1");
                }
            }
        }
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        // The event's node id is converted to a string for the private overload, which only
        // focuses and expands the node. Filtering of the list goes through buildTreeListFilter and
        // nodeClickFilter.
        treeNodeClick(evt.getNodeId().toString());

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Keeps the tree in step with the list: when this page runs as the generic tree list form
        // (bos_treelist), clicking a row moves the tree focus to that scheme's application node.
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRow info = list.getCurrentSelectedRowInfo();
        // 获取当前页面标识和打开标识--辨别：树列表打开/作业树
        if (info != null) {
            // 如果是树列表，操作完成，刷新页面树定位到所选树节点即可.
            String currentPageCode = this.getView().getFormShowParameter().getFormId();
            if ("bos_treelist".equals(currentPageCode)) {
                // 树列表
                Object pk = info.getPrimaryKeyValue();
                // Only id, number and bizapp are loaded, from the cache service; the application
                // id then serves as the tree node id, because application nodes in the subsystem
                // tree use the application's id.
                DynamicObject scheme =
                    BusinessDataServiceHelper.loadSingleFromCache(pk, "imic_initialscheme", "id,number,bizapp");
                String treeNodeId = ((DynamicObject)scheme.get("bizapp")).get("id").toString();
                String treeNodeFromCache = getPageCache().get(TREE_NODE_CACHE);
                TreeNode root = SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
                // 获取树节点
                TreeNode treeNode = root.getTreeNode(treeNodeId);
                // The tree model's current node is set as well as the control's focus, so that
                // getFocusNode and nodeClickFilter then see the row's application.
                getTreeModel().setCurrentNodeId(treeNodeId);
                // 刷新页面树焦点到所选的树节点上
                getTreeListView().getTreeView().focusNode(treeNode);
            }
        }
    }

    @Override
    protected QFilter nodeClickFilter() {
        // 获取当前树节点
        TreeNode focusNode = getFocusNode();
        // Returns null when no node is focused or when the node carries no type data, such as the
        // model root. buildTreeListFilter then leaves the list unfiltered.
        QFilter qFilter = null;
        if (Objects.nonNull(focusNode)) {
            Object nodeData = focusNode.getData();
            if (Objects.isNull(nodeData)){
                return null;
            }
            // A CLOUD node filters schemes by their application's cloud name. Any other node type
            // is treated as an application and filters by application name. Both compare against
            // the node's display text, not its id.
            if (CLOUD.equalsIgnoreCase(nodeData.toString())) {
                // 若是云节点，则查询当前云下面的业务单据
                qFilter = new QFilter("bizapp.bizcloud.name", "=", focusNode.getText());
            } else {
                // 若是应用节点，则查询当前应用下的业务单据
                qFilter = new QFilter("bizapp.name", "=", focusNode.getText());
            }
        }
        return qFilter;
    }

    /**
     * 获取焦点树节点
     *
     * @return TreeNode
     */
    private TreeNode getFocusNode() {
        // 获取当前节点
        Object currentNodeId = getTreeModel().getCurrentNodeId();
        // Each call parses the cached JSON again, so the tree cannot drift from what
        // afterCreateNewData or the refresh button last stored. The lookup passes 10 as its second
        // argument.
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
        return root.getTreeNode((String)currentNodeId, 10);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // When a node filter exists, it is added and the event is marked cancelled. With no filter
        // (root or nothing focused), the event is left untouched.
        QFilter filter = nodeClickFilter();
        if (filter != null) {
            e.addQFilter(filter);
            e.setCancel(true);
        }
    }

    /**
     * Shared by the click event, search and repeated search. It finds the node in the cached tree,
     * moves the control's focus to it and expands it by id.
     */
    private void treeNodeClick(String nodeId) {
        // 从页面缓存获取树
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
        // 获取树节点
        TreeNode checkedNode = root.getTreeNode(nodeId, 10);
        TreeView tree = this.getControl(CTRL_TREEVIEW);
        // 树焦点定位到所选的树节点上
        tree.focusNode(checkedNode);
        // 展开所选节点
        tree.expand(nodeId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks run per operation key before the server-side operation. Cancelling here stops the
        // operation, and some branches then hand the work to a confirm dialog that finishes it in
        // confirmCallBack.
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate)args.getSource();
            String opKey = operate.getOperateKey();
            // The current selection is read once and shared by every branch below.
            ListSelectedRowCollection listSelectedRows = getSelectedRows();
            if (StringUtils.equals(ALLOT_DIMENSIONALITY, opKey)) {
                // Allotment needs exactly one row, so both zero and several selected rows are
                // rejected here before the conflict check runs.
                if (listSelectedRows.size() != 1) {
                    getView().showTipNotification(
                        ResManager.loadKDString("只能选择一条数据执行该操作", "InitialSchemeListPlugin_1",
                            "imsc-imic-platform"));
                    args.setCancel(true);
                    return;
                }
                // Rejects allotment when another enabled, globally shared scheme exists in the
                // same application. The tip is shown inside schemeAllotValidate.
                boolean verify = schemeAllotValidate(listSelectedRows.get(0).getPrimaryKeyValue());
                if (!verify) {
                    args.setCancel(true);
                }
            } else if (StringUtils.equals(VIEW_PRO, opKey)) {
                // Only more than one row is rejected here, so the progress board runs with zero or
                // one row selected.
                if (listSelectedRows.size() > 1) {
                    getView().showTipNotification(
                        ResManager.loadKDString("只能选择一条数据执行该操作", "InitialSchemeListPlugin_1",
                            "imsc-imic-platform"));
                    args.setCancel(true);
                }
            } else if (StringUtils.equals(PREVIEW, opKey)){
                // Same rule for preview: more than one selected row is rejected.
                if (listSelectedRows.size() > 1) {
                    getView().showTipNotification(
                        ResManager.loadKDString("只能选择一条数据执行该操作", "InitialSchemeListPlugin_1",
                            "imsc-imic-platform"));
                    args.setCancel(true);
                }
            } else if (RESETSETTING.equals(opKey)) {
                // The reset operation is always cancelled. The progress records are deleted only
                // if the user answers Yes, in the RESET_SETTING_CONFIRM branch of confirmCallBack.
                String tip = ResManager.loadKDString("将重置所选方案初始进度，请确认是否清空所有任务项完成记录？",
                    "InitialSchemeListPlugin_2", "imsc-imic-platform");
                getView().showConfirm(tip, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(RESET_SETTING_CONFIRM, this));
                args.setCancel(true);
            } else if ("enable".equals(opKey)) {
                // Enabling allows at most one row; enableValidate may show its own tip or confirm
                // dialog and then return false to stop the operation.
                if (listSelectedRows.size() > 1) {
                    getView().showTipNotification(
                        ResManager.loadKDString("只能选择一条数据执行该操作", "InitialSchemeListPlugin_1",
                            "imsc-imic-platform"));
                    args.setCancel(true);
                    return;
                }
                boolean verify = enableValidate(listSelectedRows.getPrimaryKeyValues());
                if (!verify) {
                    // 取消后续的服务端代码执行
                    args.setCancel(true);
                }
            } else if (StringUtils.equals("delete", opKey)) {
                // A false result means a confirm dialog has been shown. In that case the normal
                // delete is cancelled, and the dialog's callback performs the delete.
                boolean deleteConfirm = deleteConfirm(listSelectedRows);
                if (!deleteConfirm) {
                    args.setCancel(true);
                }
            } else if (StringUtils.equals("refresh", opKey)) {
                // 刷新
                this.getView().updateView("billlistap");
            }
        }
    }

    /**
     * 删除校验
     *
     * @param listSelectedRows ListSelectedRowCollection
     * @return boolean
     */
    private boolean deleteConfirm(ListSelectedRowCollection listSelectedRows) {
        //查询所选数据及使用信息
        QFilter qFilter = new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues());
        // Loads every selected scheme and asks InitIalSchemeUtil whether each has existing
        // records. Names of flagged schemes are collected for the warning, while every id is
        // collected for deletion. Selecting A (has records) and B (none) names only A in the tip,
        // but answering Yes deletes both.
        DynamicObject[] selectScheme = BusinessDataServiceHelper.load("imic_initialscheme",
                "id,bizapp,number,name,usedimension,dimensiontype,isalluse,enable",
                qFilter.toArray());
        StringBuilder schemeNames = new StringBuilder();
        List<Object> idList = new ArrayList<>(10);
        for (DynamicObject oneScheme : selectScheme) {
            //使用的维度需验证方案是否已生效过
            boolean existSchemeRecord = InitIalSchemeUtil.existSchemeRecord(oneScheme.getPkValue());
            if (existSchemeRecord) {
                // 已分配
                schemeNames.append(oneScheme.getLocaleString("name").getLocaleValue()).append(',');
            }
            idList.add(oneScheme.getPkValue());
        }
        if (schemeNames.length() > 0){
            // Removes the trailing separator, so "A,B," becomes "A,B".
            schemeNames.deleteCharAt(schemeNames.lastIndexOf(","));
            String showTip = String.format(ResManager.loadKDString("方案[%s]已分配/已存在任务标记完成，是否确认删除？",
                    "InitialSchemeListPlugin_3", "imsc-imic-platform"), schemeNames);
            // Returning false cancels the normal delete. The cached id list is what the
            // DELETE_CONFIRM callback deletes, so it must be written before this method returns.
            getView().showConfirm(showTip, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(DELETE_CONFIRM, this));
            getView().getPageCache().put("deleteSchemeList", JSON.toJSONString(idList));
            return false;
        }

        // No selected scheme has records, so the standard delete operation proceeds without a
        // prompt.
        return true;
    }

    /**
     * 分配校验
     *
     * @param schemeId 方案id
     * @return boolean
     */
    private boolean schemeAllotValidate(Object schemeId) {
        // Reads the scheme's application; on this query row getString("bizapp") yields the
        // application id.
        DynamicObject initialScheme = QueryServiceHelper.queryOne("imic_initialscheme", "id,bizapp,bizapp.name",
                new QFilter("id", "=", schemeId).toArray());
        String bizApp = initialScheme.getString("bizapp");
        // 判断所选应用下是否存在启用状态全局共享的数据--当前所选数据自己本自身除外
        QFilter qFilter = new QFilter("bizapp", "=", bizApp).and("id", "!=", schemeId);
        // Looks for a conflicting scheme: same application, a different id, and both isalluse and
        // enable set.
        QFilter otherCondition = qFilter.and(new QFilter("isalluse", "=", true))
                .and(new QFilter("enable", "=", true));
        DynamicObject scheme = QueryServiceHelper.queryOne("imic_initialscheme", "id, name",
                otherCondition.toArray());
        // When such a scheme exists, the tip names both the application and the scheme, and
        // returning false cancels the allotment.
        if (scheme != null){
            String schemeName = scheme.getString("name");
            String appName = initialScheme.getString("bizapp.name");
            String tips = String.format(ResManager.loadKDString("%1$s应用下已存在启用状态全局共享方案%2$s，分配将造成" +
                    "方案冲突，不允许分配其他方案", "InitialSchemeListPlugin_4", "imsc-imic-platform"), appName, schemeName);
            getView().showTipNotification(tips);
            return false;
        }

        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Each follow-up runs only when the operation reported success, so a cancel in
        // beforeDoOperation or a failed operation opens nothing.
        if (StringUtils.equals(opKey, ALLOTDIMENSIONALITY) && args.getOperationResult().isSuccess()) {
            allotDimension();
        } else if (StringUtils.equals(opKey, VIEW_PRO) && args.getOperationResult().isSuccess()) {
            openReportForm();
        } else if (StringUtils.equals(opKey, PREVIEW) && args.getOperationResult().isSuccess()) {
            // Preview opens the guide-preview form in a new main tab, in view status, for the
            // first selected row. The preview flag is passed under the same key and value.
            ListSelectedRowCollection selectedRows = getSelectedRows();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setFormId("imic_initguide_preview");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("initSchemeId", selectedRows.get(0).getPrimaryKeyValue());
            showParameter.setCustomParam(PREVIEW, PREVIEW);
            getView().showForm(showParameter);
        }

    }

    /**
     * 分配维度数据
     */
    private void allotDimension() {
        // Caches schemeId, appId, dimensionType and isIdLongType in the page cache.
        // closedCallBack, confirmCallBack and updateAllotRecords run in later requests, after the
        // modal closes, and read these values from the cache instead of reloading the scheme.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Object schemeId = selectedRows.get(0).getPrimaryKeyValue();
        this.getView().getPageCache().put("schemeId", String.valueOf(schemeId));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "imic_initialscheme");
        Object appId = scheme.getDynamicObject("bizapp").getPkValue();
        getPageCache().put("appId", String.valueOf(appId));
        DynamicObject dimensionTypeObject = scheme.getDynamicObject("dimensiontype");
        // A scheme without a dimension type caches null here, and allotForDimensionOpenForm then
        // returns without opening anything.
        String dimensionType = dimensionTypeObject == null ? null : dimensionTypeObject.getString("number");
        getPageCache().put("dimensionType", dimensionType);
        if (StringUtils.isNotEmpty(dimensionType)) {
            // Records whether the dimension entity's primary key is a Long. Ids read back from
            // JSON are converted with this flag so they compare equal to the ids the picker
            // returns. A small number may parse back as an Integer, and Integer 5 is not equal to
            // Long 5 in contains.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(dimensionType);
            ISimpleProperty primaryKey = entityType.getPrimaryKey();
            boolean isIdLongType = primaryKey instanceof LongProp;
            getPageCache().put("isIdLongType", String.valueOf(isIdLongType));
        }
        String orgViewTypeNumber = null;
        // The organization view type number is read only when the dimension entity is bos_org; for
        // any other entity it stays null and the org-duty filter is skipped.
        if (StringUtils.equals(dimensionType, "bos_org")) {
            DynamicObject orgViewType = scheme.getDynamicObject("orgviewtype");
            if (orgViewType != null) {
                orgViewTypeNumber  = orgViewType.getString("fnumber");
            }
        }
        allotForDimensionOpenForm(schemeId, dimensionType, appId, orgViewTypeNumber);
    }

    /**
     * 打开进度看板
     */
    private void openReportForm() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Opens the progress report in a new main tab, pre-filtered to the first selected scheme
        // and its application, with 0 and 100 set on the two rate filter columns.
        ReportShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("imic_initprogress");
        ReportQueryParam queryParam = new ReportQueryParam();
        Object schemeId = selectedRows.get(0).getPrimaryKeyValue();
        FilterInfo filter = new FilterInfo();
        final DynamicObject value = BusinessDataServiceHelper.loadSingle(schemeId, "imic_initialscheme");
        filter.addFilterItem("schemefiltercolum", value, "=");
        filter.addFilterItem("bizappfiltercolum", value.getDynamicObject("bizapp"), "=");
        filter.addFilterItem("rategtfiltercolumn", 0);
        filter.addFilterItem("rateltfiltercolumn", 100);
        // The organization view type filter is added only for schemes that use dimensions and have
        // a view type set.
        boolean useDimension = value.getBoolean("usedimension");
        if (useDimension) {
            DynamicObject orgViewType = value.getDynamicObject("orgviewtype");
            if (orgViewType != null) {
                filter.addFilterItem("orgviewtypeculomn", orgViewType, "=");
            }
        }
        queryParam.setFilter(filter);
        formShowParameter.setQueryParam(queryParam);
        // The scheme id is also passed as a custom parameter next to the report filter.
        formShowParameter.setCustomParam("selectSchemeId", schemeId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 维度分配列表打开
     *
     * @param schemeId         方案ID
     * @param entityNumber     实体编码
     * @param bizAppid         应用ID
     * @param orgViewTypeNumber 组织视图
     */
    private void allotForDimensionOpenForm(Object schemeId, String entityNumber, Object bizAppid, String orgViewTypeNumber) {
        // An empty entity number means the scheme has no dimension type; the method returns
        // silently.
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A dimension type whose list form configuration is missing produces a tip instead of an
        // empty picker.
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(entityNumber);
        if (listFormConfig == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("所选方案的维度类型配置错误，请重新选择维度类型",
                    "InitialSchemeListPlugin_15", "imsc-imic-platform"));
            return;
        }
        // Opens the entity's F7 list as a modal, multi-select lookup of 1000 by 600 with no title,
        // so the user can tick the dimension rows for this scheme.
        String f7ListFormId = listFormConfig.getF7ListFormId();
        listShowParameter.setFormId(f7ListFormId);
        listShowParameter.setBillFormId(entityNumber);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowApproved(false);
        listShowParameter.setF7Style(0);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(style);
        listShowParameter.setShowTitle(false);
        listShowParameter.setLookUp(true);
        // 不可分配维度
        Set<Object> existIds = getAppAllotedDataIds(bizAppid, schemeId, entityNumber);
        // 取反
        QFilter qFilter = new QFilter("id", "not in", existIds);
        // For organizations, the remaining ids are loaded with the "not in" filter, turned into
        // Longs and narrowed by OrgUnitServiceHelper.filterOrgDuty for the view type. The filter
        // is then replaced by "id in" the narrowed list, which still respects the exclusion.
        if (orgViewTypeNumber != null) {
            Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(entityNumber, "id",
                qFilter.toArray(), null);
            List<Long> ids =
                orgs.keySet().stream().map(l -> Long.parseLong(l.toString())).collect(Collectors.toList());
            List<Long> showIds = OrgUnitServiceHelper.filterOrgDuty(ids, orgViewTypeNumber);
            qFilter = new QFilter("id", "in", showIds);
        }
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        // 选中行
        Set<Object> selectPks = getAssignRecords(new Object[] {schemeId}, entityNumber);
        this.getView().getPageCache().put(ALLOT_FOR_DIMENSION_DATA, JSON.toJSONString(selectPks));
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        selectPks.forEach(pk -> {
            selectedRows.add(new ListSelectedRow(pk));
        });
        listShowParameter.setListSelectedRowCollection(selectedRows);
        // The callback key routes the picker's result to the DIMENSION_CLOSE_BACK branch of
        // closedCallBack.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, DIMENSION_CLOSE_BACK));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 查询应用下其他启用方案已分配的所有维度数据ID
     *
     * @param appId          应用ID
     * @param curSchemeId    当前方案ID
     * @param entityNumber   实体编码
     * @return               Set<Object>
     */
    private Set<Object> getAppAllotedDataIds(Object appId, Object curSchemeId, String entityNumber) {
        // Finds enabled schemes of the application and removes the current one, so its own
        // dimensions stay selectable. The remaining schemes' assigned dimension ids form the
        // exclusion set.
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter appIdFilter = new QFilter("bizapp", "=", appId);
        List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys("imic_initialscheme",
                new QFilter[] {enableFilter, appIdFilter}, null, -1);
        schemeIds.remove(curSchemeId);
        return getAssignRecords(schemeIds.toArray(), entityNumber);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only the dimension picker's close is handled. Any other return data, null included,
        // leaves the assignments unchanged.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if ((StringUtils.equals(actionId, DIMENSION_CLOSE_BACK)) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // The ticked rows' keys keep the type the picker gives them; the cached ids are
            // converted below to match.
            List<Object> newAllotDataIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
            // 当前方案的所有维度
            String alreadyAllotDataIdStr = this.getView().getPageCache().get(ALLOT_FOR_DIMENSION_DATA);
            // The JSON cached before the picker opened is parsed back and each id is turned into a
            // Long or a String according to isIdLongType, so contains() compares like types.
            List<Object> alreadyAllotIdList = (List<Object>) JSON.parse(alreadyAllotDataIdStr);
            boolean isIdLongType = Boolean.parseBoolean(getPageCache().get("isIdLongType"));
            List<Object> oldAllotDataIds;
            if (isIdLongType) {
                oldAllotDataIds = alreadyAllotIdList.stream().map(l -> Long.valueOf(String.valueOf(l))).collect(Collectors.toList());
            } else {
                oldAllotDataIds = alreadyAllotIdList.stream().map(String::valueOf).collect(Collectors.toList());
            }
            // 删除的维度，可能存在删除已标记任务项完成的维度
            List<Object> deletedDmsnIds = oldAllotDataIds.stream().filter(a -> !newAllotDataIds.contains(a))
                    .collect(Collectors.toList());
            if (!deletedDmsnIds.isEmpty()) {
                // Checks whether any unassigned dimension already has completion records for this
                // scheme. Dimension ids are compared as strings.
                Long schemeId = Long.valueOf(getPageCache().get("schemeId"));
                QFilter dmsnFilter = new QFilter(DIMENSIONID, "in", deletedDmsnIds.stream().map(String::valueOf)
                    .collect(Collectors.toList()));
                QFilter schemeFilter = new QFilter("initialscheme", "=", schemeId);
                DynamicObjectCollection deleteCompleteRecord = QueryServiceHelper.query("imic_progressunit",
                        "id,dimension,initialscheme", new QFilter[] {dmsnFilter, schemeFilter});
                // Completion records exist, so the user must confirm. The names of those
                // dimensions are loaded from the dimension entity for the message.
                if (!deleteCompleteRecord.isEmpty()) {
                    List<Object> deleteDimensionId = new ArrayList<>(10);
                    for (DynamicObject dynamicObject : deleteCompleteRecord) {
                        if (isIdLongType) {
                            deleteDimensionId.add(dynamicObject.getLong(DIMENSIONID));
                        } else {
                            deleteDimensionId.add(dynamicObject.getString(DIMENSIONID));
                        }
                    }
                    String dimensionType = getPageCache().get("dimensionType");
                    DynamicObject[] dmsnDatas = BusinessDataServiceHelper.load(dimensionType, "name",
                            new QFilter[]{new QFilter("id", "in", deleteDimensionId)});
                    List<String> tips = new ArrayList<>(10);
                    Arrays.stream(dmsnDatas).forEach(data ->
                            tips.add(data.getLocaleString("name").getLocaleValue()));
                    String showTip = String.format(ResManager.loadKDString("取消分配%s已存在标记完成任务项，请确认是否取消分配并删除完成记录？",
                            "InitialSchemeListPlugin_5", "imsc-imic-platform"), Arrays.toString(tips.toArray()));
                    // The new and deleted id lists are cached for the DELETE_COMPLETE_UNIT
                    // callback, and the method returns without saving; answering Yes there calls
                    // updateAllotRecords with the same lists.
                    this.getView().showConfirm(showTip, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(DELETE_COMPLETE_UNIT, this));
                    getPageCache().put("dimensionSelectId", JSON.toJSONString(newAllotDataIds));
                    getPageCache().put("deletedDataIds", JSON.toJSONString(deletedDmsnIds));
                    return;
                }
            }
            // No completion records are affected, so assignments are updated at once without a
            // prompt.
            updateAllotRecords(newAllotDataIds, deletedDmsnIds);
        }
    }

    /**
     * 更新分配信息
     *
     * @param nowAllotIds        新分配的维度IDs
     * @param deleteAllotIds     删除分配的维度IDs
     * @throws KDBizException    异常
     */
    private void updateAllotRecords(List<Object> nowAllotIds, List<Object> deleteAllotIds) throws KDBizException {
        // The scheme id and dimension type come from the page cache written by allotDimension. The
        // current assignments are re-read from the database, not from the picker snapshot.
        String allotSchemeId = this.getView().getPageCache().get("schemeId");
        Long schemeId = Long.parseLong(allotSchemeId);
        String dimensionType = this.getView().getPageCache().get("dimensionType");
        // 当前方案分配的维度
        Set<Object> oldAllotIds = getAssignRecords(new Long[] {schemeId}, dimensionType);
        // Only ids not already assigned get new records. With now [2,3,4] and stored {1,2,3},
        // subtract gives [4], so re-confirming an unchanged choice creates nothing.
        Collection<Object> needNewAllotIds = CollectionUtils.subtract(nowAllotIds, oldAllotIds);
        List<DynamicObject> newAllotDatas = new ArrayList<>();
        needNewAllotIds.forEach(id -> {
            DynamicObject newAllotRecord = BusinessDataServiceHelper.newDynamicObject("imic_assignrecord");
            newAllotRecord.set("initialscheme", schemeId);
            // For organization dimensions the id is also written to the org field as a Long; other
            // dimension types fill only dimension.
            if ("bos_org".equals(dimensionType)) {
                newAllotRecord.set("org", Long.valueOf(String.valueOf(id)));
            }
            newAllotRecord.set("dimension", id);
            newAllotDatas.add(newAllotRecord);
        });

        // The save and both deletes run in a new transaction. Any exception is logged, the
        // transaction is marked for rollback and an ImicBizException is thrown, so no partial
        // allotment is kept.
        try (TXHandle txHandle = TX.requiresNew()){
            try {
                SaveServiceHelper.save(newAllotDatas.toArray(new DynamicObject[0]));
                // 删除回收的分配信息
                if (!deleteAllotIds.isEmpty()) {
                    QFilter schemeFilter = new QFilter("initialscheme", "=", schemeId);
                    QFilter dmsnDeleteFilter = new QFilter(DIMENSIONID, "in",
                            deleteAllotIds.stream().map(String::valueOf).collect(Collectors.toList()));
                    // 批量删除分配记录
                    DeleteServiceHelper.delete("imic_assignrecord", new QFilter[]{schemeFilter, dmsnDeleteFilter});
                    // 批量删除完成记录
                    DeleteServiceHelper.delete("imic_progressunit", new QFilter[]{schemeFilter, dmsnDeleteFilter});
                }
            } catch (Exception e){
                logger.error("分配失败" + schemeId, e);
                txHandle.markRollback();
                throw new ImicBizException(ResManager.loadKDString("分配失败",
                        "InitialSchemeListPlugin_6", "imsc-imic-platform"), e);
            }
        }
        // The success tip is reached only when the transaction block finished without throwing.
        this.getView().showSuccessNotification(ResManager.loadKDString("分配成功",
            "InitialSchemeListPlugin_7", "imsc-imic-platform"));
    }

    /**
     * 查询方案的分配明细
     *
     * @param schemeIds      方案ID
     * @param entityNumber   实体编码
     * @return  Set<Object>
     */
    private Set<Object> getAssignRecords(Object[] schemeIds, String entityNumber) {
        // Returns the dimension ids assigned to any of the given schemes. The set collapses ids
        // shared by several schemes into one entry. With no records, an empty set is returned and
        // the entity metadata is not looked up.
        Set<Object> allotDataIds = new HashSet<>();
        QFilter qFilter = new QFilter("initialscheme", "in", schemeIds);
        DynamicObjectCollection allotRecords = QueryServiceHelper.query("imic_assignrecord", "id, dimension, org",
                qFilter.toArray());
        if (!allotRecords.isEmpty()) {
            // The key type of the dimension entity decides whether ids are read as Long or String,
            // matching the types used elsewhere in the allotment flow.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            ISimpleProperty primaryKey = entityType.getPrimaryKey();
            boolean isLongId = primaryKey instanceof LongProp;
            if (isLongId) {
                allotRecords.forEach(allotRecord -> allotDataIds.add(allotRecord.getLong(DIMENSIONID)));
            } else {
                allotRecords.forEach(allotRecord -> allotDataIds.add(allotRecord.getString(DIMENSIONID)));
            }
        }
        return allotDataIds;
    }

    /**
     * 启用校验
     *
     * @param selectedRowId selectedRowId
     * @return boolean
     */
    private boolean enableValidate(Object[] selectedRowId) {
        // Loads the scheme through InitIalSchemeUtil; an already enabled scheme gets a tip and the
        // operation is stopped.
        DynamicObject selectScheme = InitIalSchemeUtil.getInitialScheme(selectedRowId);
        boolean enable = selectScheme.getBoolean("enable");
        if (enable) {
            getView().showTipNotification(
                ResManager.loadKDString("数据已为可用状态", "InitialSchemeListPlugin_16", "imsc-imic-platform"));
            return false;
        }
        // Schemes that use dimensions are enabled without further checks. The confirm prompt below
        // applies only to schemes that do not use dimensions.
        boolean useDimension = selectScheme.getBoolean("usedimension");
        if (!useDimension) {
            // 判断所选应用下是否存在其他方案
            QFilter qFilter = new QFilter("bizapp", "=", selectScheme.getDynamicObject("bizapp").getPkValue());
            qFilter.and(new QFilter("id", "not in", selectScheme.getPkValue()));
            // 若不是维度隔离且当前应用下存在其他方案，则提示
            boolean exists = QueryServiceHelper.exists("imic_initialscheme", qFilter.toArray());
            // When the application has no other scheme, the enable operation goes ahead normally.
            if (!exists) {
                return true;
            }
            String tips = ResManager.loadKDString("将禁用当前应用下其他初始化方案，请确认是否继续",
                    "InitialSchemeListPlugin_8", "imsc-imic-platform");
            // Otherwise the user is asked to confirm. The scheme id is cached, and returning false
            // cancels this run; answering Yes runs the enable operation from schemeEnableConfirm.
            getView().showConfirm(tips, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(ENABLE_CONFIRM, this));
            // 保存方案数据供回调使用
            getPageCache().put("enableSchemeId", selectScheme.getPkValue().toString());
            return false;
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Routes each dialog answer by its callback id. Some branches act only on Yes, while the
        // enable and dimension-unassign branches also clean their cache keys on other answers.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // 判断是否重置设置确认返回
        if (StringUtils.equals(RESET_SETTING_CONFIRM, callBackId) && event.getResult() == MessageBoxResult.Yes) {
            // Reset uses the selection at the time the dialog closes. It deletes only the
            // completion records of each selected scheme and keeps its dimension assignments.
            ListSelectedRowCollection selectedRows = getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                QFilter qFilter = new QFilter("initialscheme", "=", selectedRow.getPrimaryKeyValue());
                // 删除完成任务
                DeleteServiceHelper.delete("imic_progressunit", qFilter.toArray());
                // 重置，无须删除分配维度数据
            }
            getView().showSuccessNotification(
                ResManager.loadKDString("重置成功", "InitialSchemeListPlugin_9", "imsc-imic-platform"));
        } else if (StringUtils.equals(ENABLE_CONFIRM, callBackId)) {
            // 启用确认回调
            schemeEnableConfirm(event);
        } else if (StringUtils.equals(DELETE_CONFIRM, callBackId) && event.getResult() == MessageBoxResult.Yes) {
            // 删除确认框
            String deleteSchemeList = getView().getPageCache().get("deleteSchemeList");
            // Deletes every id cached by deleteConfirm, including schemes that had no records.
            List<Object> deleteSchemeIdList = (List<Object>) JSON.parse(deleteSchemeList);
            // 服务端删除，忽略完成记录及分配记录的引用
            OperateOption option = OperateOption.create();
            // Lists the completion-record and assignment-record entities under ignorerefentityids
            // so that their references to these schemes do not block the delete.
            option.setVariableValue("ignorerefentityids", "imic_progressunit,imic_assignrecord");
            OperationResult result = OperationServiceHelper
                    .executeOperate("delete", "imic_initialscheme", deleteSchemeIdList.toArray(new Object[0]), option);
            if (result.isSuccess()) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功", "InitialSchemeListPlugin_10", "imsc-imic-platform"));
            } else {
                // The failure text is the base message followed by every error or validation entry
                // of the result.
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append(ResManager.loadKDString("删除失败，",
                        "InitialSchemeListPlugin_11", "imsc-imic-platform")).append(result.getMessage());
                result.getAllErrorOrValidateInfo().forEach(errorMessage::append);
                getView().showErrorNotification(errorMessage.toString());
            }
            // The list is refreshed after both success and failure.
            getView().invokeOperation("refresh");
        } else if (StringUtils.equals(DELETE_COMPLETE_UNIT, callBackId)) {
            // Only Yes saves the change. Both cached lists are removed afterwards whatever the
            // answer, so a later picker close cannot reuse them.
            if (event.getResult() == MessageBoxResult.Yes) {
                String dimensionSelectId = this.getPageCache().get("dimensionSelectId");
                String deleteCompleteRecordForDimensionId = this.getPageCache().get("deletedDataIds");
                List<Object> selectIds = (List<Object>) JSON.parse(dimensionSelectId);
                List<Object> deletedDmsnIds = (List<Object>) JSON.parse(deleteCompleteRecordForDimensionId);
                // The ids were cached as JSON, so they are turned back into Long or String here to
                // match the types updateAllotRecords compares with.
                boolean isIdLongType = Boolean.parseBoolean(getPageCache().get("isIdLongType"));
                if (isIdLongType) {
                    selectIds = selectIds.stream().map(id -> (Long.valueOf(String.valueOf(id))))
                        .collect(Collectors.toList());
                    deletedDmsnIds = deletedDmsnIds.stream().map(id -> (Long.valueOf(String.valueOf(id))))
                            .collect(Collectors.toList());
                } else {
                    selectIds = selectIds.stream().map(String::valueOf).collect(Collectors.toList());
                    deletedDmsnIds = deletedDmsnIds.stream().map(String::valueOf).collect(Collectors.toList());
                }
                updateAllotRecords(selectIds, deletedDmsnIds);
            }
            getPageCache().remove("dimensionSelectId");
            getPageCache().remove("deletedDataIds");
        }
    }

    private void schemeEnableConfirm(MessageBoxClosedEvent event) {
        // Only Yes runs the enable operation, using the scheme id cached by enableValidate, parsed
        // as a Long.
        if (event.getResult() == MessageBoxResult.Yes) {
            String enableSchemeId = getView().getPageCache().get("enableSchemeId");
            // 当前启用方案
            OperationResult enableResult = OperationServiceHelper.executeOperate("enable", "imic_initialscheme",
                new Object[] {Long.valueOf(enableSchemeId)}, OperateOption.create());
            // On success the list is refreshed to show the new state. On failure the operation's
            // message is shown inside the error tip.
            if (enableResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功",
                    "InitialSchemeListPlugin_12", "imsc-imic-platform"));
                getView().updateView("billlistap");
            } else {
                String errorMessage = String.format(ResManager.loadKDString("启用失败，%s", "InitialSchemeListPlugin_14",
                    "imsc-imic-platform"), enableResult.getMessage());
                this.getView().showErrorNotification(errorMessage);
            }
        }
        // The cached id is removed for any answer, so a later dialog cannot act on a stale scheme.
        getView().getPageCache().remove("enableSchemeId");
    }
}
