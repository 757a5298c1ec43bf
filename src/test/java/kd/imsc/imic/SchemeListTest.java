/*
 * Tests the scheme list page by driving it as a user would. Each test resets the fixtures and
 * opens a tree list whose bill form is imic_initialscheme. It then clicks toolbar items, tree
 * nodes and rows, and answers confirmations. It checks the messages, child forms, shown forms and
 * stored records that result. Messages carry a kind prefix such as tip, success or error. Child
 * forms are read by the order the test opened them, so get(1) is the second form opened in that
 * test. A confirmation is raised by a click and settled by the next list.answer call.
 */
package kd.imsc.imic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SchemeListTest {
    /**
     * The list view opened in setUp. Messages, child forms, confirmations and shown forms collect
     * on it for the length of one test.
     */
    private FormView list;
    private TreeView tree;

    @BeforeEach
    void setUp() {
        // Stored data is cleared before the shared basics are seeded. Every test therefore starts
        // with the same apps A and B under cloud C.
        Fixtures.clear();
        Fixtures.basics();
        ListShowParameter parameter = new ListShowParameter();
        // A tree list form bound to the scheme bill, so the tree of clouds and apps sits beside
        // the scheme rows it filters.
        parameter.setFormId("bos_treelist");
        parameter.setBillFormId("imic_initialscheme");
        list = FormView.open(parameter);
        tree = list.getTreeView();
    }

    /**
     * Returns the newest message. If no message was posted, get(-1) throws
     * IndexOutOfBoundsException, so call it only after an action that posts one.
     */
    private String last() {
        List<String> messages = list.getMessages();
        return messages.get(messages.size() - 1);
    }

    /**
     * Turns each assignment record of the scheme into "dimension/org". For example, dimension
     * "100" with org 100L gives "100/100". A set is used, so order and duplicates do not matter to
     * the comparisons.
     */
    private Set<Object> assigned(Object scheme) {
        return QueryServiceHelper.query("imic_assignrecord", "dimension,org", new QFilter("initialscheme", "=", scheme).toArray())
                .stream().map(r -> r.getString("dimension") + "/" + r.getString("org")).collect(Collectors.toSet());
    }

    @Test
    void theTreeHoldsTheCloudsWithTheirAppsAndRefreshRebuildsIt() {
        // The list hides its own new, edit and delete buttons.
        assertFalse(list.isVisible("btnnew") || list.isVisible("btnedit") || list.isVisible("btndel"));
        // The path goes from the single root, to the cloud node whose data is "CLOUD", to its app
        // nodes, in the order A then B.
        TreeNode cloud = tree.getNodes().get(0).getChildren().get(0);
        assertEquals("CLOUD", cloud.getData());
        assertEquals(List.of("A", "B"), cloud.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        Fixtures.save("bos_devportal_bizapp", "id", "D", "number", "appD", "name", "AppD", "bizcloud", "C");
        list.itemClick("tblrefresh");
        // A single root after refresh shows that the tree is rebuilt, not appended to. The cloud
        // now holds the new app D as a third child.
        assertEquals(1, tree.getNodes().size());
        assertEquals(3, tree.getNodes().get(0).getChildren().get(0).getChildren().size());
    }

    @Test
    void searchFocusesTheMatchingNodesInTurn() {
        // Repeating the same search moves the focus to the next match and wraps around: A, then B,
        // then A again. Each time it expands the matching node's cloud, C.
        for (String expected : new String[]{"A", "B", "A"}) {
            list.search("App");
            assertEquals(expected, tree.getFocused().getId());
            assertEquals("C", tree.getExpanded().get(tree.getExpanded().size() - 1));
        }
        list.search("none");
        assertEquals("tip: 不存在与“none”的相关数据", last());
    }

    /**
     * SA belongs to app A and SB to app B. Clicking a node limits the rows to that subtree.
     * Clicking the cloud C or node "0" shows both schemes.
     */
    @Test
    void theFocusedNodeFiltersTheListAndPresetsANewScheme() {
        Object a = Fixtures.scheme("A", "SA", null, false, "a").getPkValue();
        Object b = Fixtures.scheme("B", "SB", null, false, "b").getPkValue();
        tree.clickNode("A");
        assertEquals(List.of(a), list.getListRows());
        // A new scheme opened while app A is focused comes with bizapp preset to A.
        list.itemClick("tblnew");
        FormView bill = list.getChildren().get(0);
        assertEquals("A", bill.getModel().getDataEntity().getDynamicObject("bizapp").getPkValue());
        tree.clickNode("C");
        assertEquals(Set.of(a, b), Set.copyOf(list.getListRows()));
        tree.clickNode("0");
        assertEquals(2, list.getListRows().size());
        list.selectRows(b);
        list.itemClick("tbledit");
        // Child 1 is the edit form, because child 0 is the bill opened by tblnew. Edit from the
        // list opens the scheme in VIEW status.
        assertEquals(OperationStatus.VIEW, list.getChildren().get(1).getFormShowParameter().getStatus());
        // Clicking a row moves the tree focus to that scheme's app.
        list.clickRow(b);
        assertEquals("B", tree.getFocused().getId());
    }

    @Test
    void allotChangesTheAssignmentsPickedAndAsksBeforeDroppingProgress() {
        // Org 103 is added here. Orgs 100 and 101 are in the picker too, though this test does not
        // create them.
        Fixtures.save("bos_org", "id", 103L, "number", "o103", "name", "Org103");
        Object scheme = Fixtures.scheme("B", "S", "bos_org", false, "a").getPkValue();
        Object other = Fixtures.scheme("B", "T", "bos_org", false, "t").getPkValue();
        Fixtures.save("imic_assignrecord", "initialscheme", scheme, "dimension", "100", "org", 100L);
        Fixtures.save("imic_assignrecord", "initialscheme", scheme, "dimension", "101", "org", 101L);
        Fixtures.save("imic_assignrecord", "initialscheme", other, "dimension", "102", "org", 102L);
        list.selectRows(scheme);
        list.itemClick("allotdimensionality");
        FormView picker = list.getChildren().get(0);
        // Org 102 is left out of the picker because the other scheme T of the same app holds it.
        // The current assignments, 100 and 101, come pre-selected.
        assertEquals(List.of(100L, 101L, 103L), picker.getListRows());
        assertEquals(List.of(100L, 101L), List.of(picker.getSelectedRows().getPrimaryKeyValues()));
        // The pick replaces the set, so 101 is dropped and 103 added: {100,101} becomes {100,103}.
        picker.pick(100L, 103L);
        assertEquals("success: 分配成功", last());
        assertEquals(Set.of("100/100", "103/103"), assigned(scheme));

        // Marks progress under dimension "103". A later pick that drops org 103 must now ask first
        // and name that org.
        new kd.imsc.imic.business.deliveryinitial.InitMarkServiceImpl().markComplete((Long) scheme, List.of(0L), true, "103", 7L, null);
        list.itemClick("allotdimensionality");
        list.getChildren().get(1).pick(100L);
        assertTrue(list.getConfirmMessage().contains("Org103"));
        // Answering No leaves both the assignments and the progress untouched.
        list.answer(MessageBoxResult.No);
        assertEquals(Set.of("100/100", "103/103"), assigned(scheme));
        list.itemClick("allotdimensionality");
        // Each allot opens a new picker, so the third picker is child 2.
        list.getChildren().get(2).pick(100L);
        list.answer(MessageBoxResult.Yes);
        // Answering Yes drops the assignment for 103 and every progress unit of the scheme.
        assertEquals(Set.of("100/100"), assigned(scheme));
        assertEquals(0, SchemeOperationTest.count("imic_progressunit", scheme));
    }

    @Test
    void allotIsRefusedForSeveralRowsASharedNeighbourOrAListlessDimensionAndNarrowedByOrgViewType() {
        Object s1 = Fixtures.scheme("B", "S1", "bos_org", false, "a").getPkValue();
        Object s2 = Fixtures.scheme("B", "S2", "bos_org", false, "a").getPkValue();
        list.selectRows(s1, s2);
        list.itemClick("allotdimensionality");
        // Two selected rows are refused with a tip. No picker opens.
        assertEquals("tip: 只能选择一条数据执行该操作", last());
        // An enabled global shared scheme in app B blocks allotting to any other scheme of that
        // app. The message names the app and the shared scheme.
        Fixtures.scheme("B", "Shared", "bos_org", true, "a");
        list.selectRows(s1);
        list.itemClick("allotdimensionality");
        assertTrue(last().contains("AppB应用下已存在启用状态全局共享方案Shared"));
        Fixtures.save("bos_entityobject", "id", "bos_user", "number", "bos_user", "name", "User");
        list.selectRows(Fixtures.scheme("A", "U", "bos_user", false, "a").getPkValue());
        list.itemClick("allotdimensionality");
        // A scheme whose dimension type is bos_user is refused with a message about a wrong
        // dimension type setting.
        assertTrue(last().contains("维度类型配置错误"));
        list.selectRows(Fixtures.scheme("A", "W", null, false, "a").getPkValue());
        list.itemClick("allotdimensionality");
        // Three messages: one for several rows, one for the shared scheme and one for the
        // dimension type. The scheme without a dimension adds no message and opens no picker.
        assertEquals(3, list.getMessages().size());
        assertTrue(list.getChildren().isEmpty());

        DynamicObject viewType = Fixtures.save("bos_org_viewtype", "fnumber", "vt", "name", "VT");
        // Only org 101 holds the view type. A scheme set to that orgviewtype therefore narrows the
        // picker to 101.
        Fixtures.holds(101L, viewType);
        DynamicObject scheme = Fixtures.newScheme("A", "V", "bos_org", false, "a");
        scheme.set("orgviewtype", viewType);
        list.selectRows(Fixtures.scheme(scheme));
        list.itemClick("allotdimensionality");
        assertEquals(List.of(101L), list.getChildren().get(0).getListRows());
    }

    @Test
    void viewProgressAndPreviewOpenForOneRowOnly() {
        DynamicObject viewType = Fixtures.save("bos_org_viewtype", "fnumber", "vt", "name", "VT");
        DynamicObject scheme = Fixtures.newScheme("B", "S", "bos_org", false, "a");
        scheme.set("orgviewtype", viewType);
        Object id = Fixtures.scheme(scheme);
        Fixtures.holds(100L, viewType);
        Fixtures.save("imic_assignrecord", "initialscheme", id, "dimension", "100", "org", 100L);
        Object other = Fixtures.scheme("A", "P", null, false, "p").getPkValue();
        list.selectRows(id, other);
        list.itemClick("viewpro");
        list.itemClick("preview");
        // With two rows selected, both buttons only post the one-row tip and show no form.
        assertEquals(List.of("tip: 只能选择一条数据执行该操作", "tip: 只能选择一条数据执行该操作"), list.getMessages());
        list.selectRows(id);
        list.itemClick("viewpro");
        list.itemClick("preview");
        // Shown forms follow the click order: viewpro gives the progress report first, then
        // preview gives the guide preview.
        ReportShowParameter report = (ReportShowParameter) list.getShownForms().get(0);
        assertEquals("imic_initprogress", report.getFormId());
        // The report opens pre-filtered on the scheme, its app B, a rate value of 100 and the
        // scheme's org view type.
        assertEquals(id, ((DynamicObject) report.getQueryParam().getFilter().getValue("schemefiltercolum")).getPkValue());
        assertEquals("B", ((DynamicObject) report.getQueryParam().getFilter().getValue("bizappfiltercolum")).getPkValue());
        assertEquals(new BigDecimal(100), report.getQueryParam().getFilter().getBigDecimal("rateltfiltercolumn"));
        assertEquals(viewType.getPkValue(), ((DynamicObject) report.getQueryParam().getFilter().getValue("orgviewtypeculomn")).getPkValue());
        // The report view is child 0. Its single row is for scheme S and dimension 100.
        assertEquals(List.of("S/100/0/1/0"), ProgressReportTest.rows(list.getChildren().get(0)));
        FormShowParameter preview = list.getShownForms().get(1);
        assertEquals("imic_initguide_preview", preview.getFormId());
        // The preview gets the scheme id as the custom parameter initSchemeId.
        assertEquals(id, preview.getCustomParam("initSchemeId"));
    }

    @Test
    void resetClearsTheProgressOfTheSelectedSchemesOnly() {
        DynamicObject scheme = Fixtures.scheme("B", "S", "bos_org", false, "a");
        // Both schemes get one progress unit through SchemeFormTest.mark. Only the first also gets
        // an assignment record.
        Object id = SchemeFormTest.mark(scheme, 0);
        Object kept = SchemeFormTest.mark(Fixtures.scheme("A", "K", null, false, "k"), 0);
        Fixtures.save("imic_assignrecord", "initialscheme", id, "dimension", "100");
        list.selectRows(id);
        list.itemClick("resetsetting");
        // Reset asks first. After Yes, only the selected scheme loses its progress; its assignment
        // record stays.
        list.answer(MessageBoxResult.Yes);
        assertEquals("success: 重置成功", last());
        assertEquals(0, SchemeOperationTest.count("imic_progressunit", id));
        assertEquals(1, SchemeOperationTest.count("imic_assignrecord", id));
        // The unselected scheme K keeps its single progress unit.
        assertEquals(1, SchemeOperationTest.count("imic_progressunit", kept));
    }

    @Test
    void enableFromTheListChecksTheSelectionAndAsksBeforeDisablingOthers() {
        DynamicObject other = Fixtures.scheme("A", "P", null, false, "p");
        DynamicObject scheme = Fixtures.newScheme("A", "N", null, false, "n");
        scheme.set("enable", "0");
        Object id = Fixtures.scheme(scheme);
        // The first click is refused for two rows. The second is refused because P is already
        // enabled. Both only post tips.
        list.selectRows(id, other.getPkValue());
        list.itemClick("tblenable");
        list.selectRows(other.getPkValue());
        list.itemClick("tblenable");
        assertEquals(List.of("tip: 只能选择一条数据执行该操作", "tip: 数据已为可用状态"), list.getMessages());
        list.selectRows(id);
        list.itemClick("tblenable");
        // Enabling N, which has no dimension, needs confirmation. After Yes, the other scheme P of
        // app A is disabled.
        list.answer(MessageBoxResult.Yes);
        assertEquals("success: 启用成功", last());
        assertEquals("1", SchemeOperationTest.enable(scheme));
        assertEquals("0", SchemeOperationTest.enable(other));

        Fixtures.scheme("B", "D", "bos_org", false, "d");
        // App B already has D enabled with a bos_org dimension. Enabling R, which has no
        // dimension, fails after confirmation with an error naming D.
        DynamicObject refused = Fixtures.newScheme("B", "R", null, false, "r");
        refused.set("enable", "0");
        list.selectRows(Fixtures.scheme(refused));
        list.itemClick("tblenable");
        list.answer(MessageBoxResult.Yes);
        assertTrue(last().startsWith("error: 启用失败，AppB应用下已存在启用维度管理方案[D]"));
    }

    @Test
    void deleteFromTheListAsksForSchemesWithRecords() {
        // S has progress marked, but T has none. So the confirmation names only S, yet Yes deletes
        // both rows.
        Object marked = SchemeFormTest.mark(Fixtures.scheme("A", "S", null, false, "a"), 0);
        Object plain = Fixtures.scheme("B", "T", null, false, "t").getPkValue();
        list.selectRows(marked, plain);
        list.itemClick("tbldel");
        assertEquals("方案[S]已分配/已存在任务标记完成，是否确认删除？", list.getConfirmMessage());
        list.answer(MessageBoxResult.Yes);
        assertEquals("success: 删除成功", last());
        assertTrue(list.getListRows().isEmpty());
        Object alone = Fixtures.scheme("B", "U", null, false, "u").getPkValue();
        list.selectRows(alone);
        // A scheme with no progress is deleted without a confirmation, leaving the list empty
        // again.
        list.itemClick("tbldel");
        assertNull(list.getConfirmMessage());
        assertTrue(list.getListRows().isEmpty());
    }
}
