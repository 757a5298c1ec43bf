/*
 * Works the scheme edit form imic_initialscheme as a user would, through toolbar clicks, entry
 * selections and answers to confirm boxes, then checks what is stored. open starts a new scheme of
 * an app or edits a stored one, and newScheme types a one-step, one-item scheme. schemes counts
 * stored schemes per app, and mark records completed items. setUp adds three form metadata records
 * for the init item selector: f1 and f2 with a blank or "null" masterid, and f3 pointing to f1.
 */
package kd.imsc.imic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.business.deliveryinitial.InitMarkServiceImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SchemeFormTest {

    @BeforeEach
    void setUp() {
        Fixtures.clear();
        Fixtures.basics();
        Fixtures.save("bos_formmeta", "id", "f1", "number", "f1", "masterid", " ", "modeltype", "BillFormModel", "bizappid", "A");
        Fixtures.save("bos_formmeta", "id", "f2", "number", "f2", "masterid", "null", "modeltype", "ReportFormModel", "bizappid", "B");
        Fixtures.save("bos_formmeta", "id", "f3", "number", "f3", "masterid", "f1", "modeltype", "BillFormModel", "bizappid", "A");
    }

    static FormView open(Object pk, String app) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("imic_initialscheme");
        parameter.setPkId(pk);
        // A null key opens the form in ADDNEW and any other key in EDIT; the bizapp custom
        // parameter gives a new scheme its app.
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.setCustomParam("bizapp", app);
        return FormView.open(parameter);
    }

    /** A new scheme of the app with one step holding one task item, typed in as a user would. */
    static FormView newScheme(String app, String name) {
        FormView form = open(null, app);
        IDataModel model = form.getModel();
        model.setValue("number", name);
        model.setValue("name", name);
        model.setValue("stepname", "step1", model.createNewEntryRow("itemgroup"));
        model.setValue("itemname", "item1", model.createNewEntryRow("imic_initentry_items"));
        return form;
    }

    static int schemes(String app) {
        // Counts by app key; tests compare these totals before and after a save or delete.
        return QueryServiceHelper.query("imic_initialscheme", "id", new QFilter("bizapp", "=", app).toArray()).size();
    }

    static Object mark(DynamicObject scheme, int... items) {
        List<Long> ids = Fixtures.items(scheme);
        for (int i : items) {
            // Marks one item per call, so each index gets its own markComplete request.
            new InitMarkServiceImpl().markComplete((Long) scheme.getPkValue(), List.of(ids.get(i)), false, null, 7L, new Date());
        }
        return scheme.getPkValue();
    }

    @Test
    void aNewSchemeTakesItsAppAndIsSavedFromTheToolbar() {
        FormView form = newScheme("A", "N");
        assertEquals("A", form.getModel().getDataEntity().getDynamicObject("bizapp").getPkValue());
        // The step added by newScheme is the selected card row, 0.
        assertArrayEquals(new int[]{0}, form.<CardEntry>getControl("itemgroup").getSelectRows());
        form.itemClick("bar_save");
        // App A has no other scheme, so saving asks nothing.
        assertNull(form.getConfirmMessage());
        DynamicObject stored = QueryServiceHelper.queryOne("imic_initialscheme", "id,name,itemgroup.imic_initentry_items.itemname as item",
                new QFilter("bizapp", "=", "A").toArray());
        assertEquals("N", stored.getString("name"));
        assertEquals("item1", stored.getString("item"));
    }

    @Test
    void saveAsksFirstWhenItWouldDisableOthersOrClearProgress() {
        DynamicObject other = Fixtures.scheme("A", "P", null, false, "p");
        FormView form = newScheme("A", "N");
        form.itemClick("bar_save");
        // Another enabled scheme P in A makes save ask first; No stores nothing, while Yes stores
        // N and disables P.
        assertTrue(form.getConfirmMessage().contains("将禁用当前应用下其他初始化方案"));
        form.answer(MessageBoxResult.No);
        assertEquals(1, schemes("A"));
        form.itemClick("bar_save");
        form.answer(MessageBoxResult.Yes);
        assertEquals(2, schemes("A"));
        assertEquals("0", SchemeOperationTest.enable(other));

        DynamicObject scheme = Fixtures.scheme("B", "S", "bos_org", false, "a");
        Object id = mark(scheme, 0);
        Fixtures.save("imic_assignrecord", "initialscheme", id, "dimension", "100");
        FormView edit = open(id, null);
        // Turning isalluse on for S, which has a marked item and an assign record, asks before
        // saving; Yes removes both its progress units and its assign records.
        edit.getModel().setValue("isalluse", true);
        edit.itemClick("bar_save");
        assertTrue(edit.getConfirmMessage().contains("重置方案完成记录"));
        edit.answer(MessageBoxResult.Yes);
        assertEquals(0, SchemeOperationTest.count("imic_progressunit", id));
        assertEquals(0, SchemeOperationTest.count("imic_assignrecord", id));
    }

    @Test
    void enableTellsWhenAlreadyEnabledAndAsksBeforeDisablingOthers() {
        DynamicObject other = Fixtures.scheme("A", "P", null, false, "p");
        FormView enabled = open(other.getPkValue(), null);
        enabled.itemClick("bar_enable");
        // Enabling an already enabled scheme only shows a tip.
        assertEquals(List.of("tip: 数据已为可用状态"), enabled.getMessages());
        DynamicObject scheme = Fixtures.newScheme("A", "N", null, false, "a");
        scheme.set("enable", "0");
        FormView form = open(Fixtures.scheme(scheme), null);
        // Enable does not store the unsaved name edit, so the stored name stays N while enable
        // flips to 1 and P's to 0.
        form.getModel().setValue("name", "unsaved");
        form.itemClick("bar_enable");
        form.answer(MessageBoxResult.Yes);
        assertEquals("1", SchemeOperationTest.enable(scheme));
        assertEquals("N", QueryServiceHelper.queryOne("imic_initialscheme", "name", new QFilter("id", "=", scheme.getPkValue()).toArray()).getString("name"));
        assertEquals("0", SchemeOperationTest.enable(other));
    }

    @Test
    void deleteAsksOnlyForASchemeWithRecords() {
        Object marked = mark(Fixtures.scheme("A", "S", null, false, "a"), 0);
        Object plain = Fixtures.scheme("B", "T", null, false, "a").getPkValue();
        FormView form = open(marked, null);
        // Only the marked scheme asks before delete; the plain one is deleted without a box, and
        // the marked scheme's units go with it.
        form.itemClick("bar_del");
        assertTrue(form.getConfirmMessage().contains("是否确认删除"));
        form.answer(MessageBoxResult.Yes);
        open(plain, null).itemClick("bar_del");
        assertEquals(0, schemes("A") + schemes("B"));
        assertEquals(0, SchemeOperationTest.count("imic_progressunit", marked));
    }

    @Test
    void deletingStepsAndTaskRowsWithProgressAsksFirst() {
        // Step 1 holds a, b and x, step 2 holds c, and a, b and c are marked.
        DynamicObject scheme = Fixtures.scheme("A", "S", null, false, "a", "b", "x", "|c");
        FormView form = open(mark(scheme, 0, 1, 3), null);
        IDataModel model = form.getModel();
        // Rows 0 and 1, a and b, are both marked, so deleting them asks with their names;
        // afterwards x moves to row 0.
        form.<EntryGrid>getControl("imic_initentry_items").selectRows(new int[]{0, 1}, 1);
        form.itemClick("deleteconfig");
        assertTrue(form.getConfirmMessage().startsWith("“a,b”任务已经标记完成"));
        form.answer(MessageBoxResult.Yes);
        assertEquals("x", model.getEntryEntity("imic_initentry_items").get(0).getString("itemname"));
        form.<CardEntry>getControl("itemgroup").selectRows(new int[]{1}, 1);
        // Step 2 holds the marked item c, so deleting it asks as well.
        form.itemClick("deletegroup");
        assertTrue(form.getConfirmMessage().startsWith("“step2”步骤下已有任务标记完成"));
        form.answer(MessageBoxResult.Yes);
        assertEquals(1, model.getEntryEntity("itemgroup").size());
        // A freshly created empty step is deleted without asking, which leaves one step.
        form.<CardEntry>getControl("itemgroup").selectRows(new int[]{1}, model.createNewEntryRow("itemgroup"));
        form.itemClick("deletegroup");
        assertNull(form.getConfirmMessage());
        assertEquals(1, model.getEntryEntity("itemgroup").size());
        form.itemClick("deletegroup");
        form.itemClick("deletegroup");
        assertTrue(model.getEntryEntity("itemgroup").isEmpty());
    }

    @Test
    void aRefusedSaveShowsTheValidatorsErrors() {
        Fixtures.scheme("A", "D", "bos_org", false, "d");
        FormView form = newScheme("A", "N");
        // An enabled dimension scheme D already in A makes the save fail validation: nothing is
        // stored and the first message is an error naming D.
        form.itemClick("bar_save");
        assertEquals(1, schemes("A"));
        assertTrue(form.getMessages().get(0).startsWith("error: ") && form.getMessages().get(0).contains("已存在启用维度管理方案[D]"));
    }

    @Test
    void previewNeedsASavedScheme() {
        FormView form = newScheme("A", "N");
        // Preview refuses an unsaved scheme with a tip; once saved, it opens
        // imic_initguide_preview with the scheme key as initSchemeId.
        form.itemClick("bar_preview");
        assertEquals(List.of("tip: 请先保存方案"), form.getMessages());
        form.itemClick("bar_save");
        form.itemClick("bar_preview");
        FormShowParameter preview = form.getShownForms().get(0);
        assertEquals("imic_initguide_preview", preview.getFormId());
        assertEquals(form.getModel().getDataEntity().getPkValue(), preview.getCustomParam("initSchemeId"));
    }

    @Test
    void theInitItemSelectorListsMasterFormsOutsideTheBlacklistsAndPickingClearsTheParameters() {
        FormView form = newScheme("A", "N");
        form.getModel().setValue("pageparam", "{}");
        // The selector opens the form tree list with the scheme's app as nodeid. It lists f1 and
        // f2, the masters of apps A and B, and leaves out f3, whose masterid names f1.
        FormView selector = form.<BasedataEdit>getControl("inititem").showF7();
        assertEquals("bos_devp_formtreelistf7", selector.getFormShowParameter().getFormId());
        assertEquals("A", selector.getFormShowParameter().getCustomParam("nodeid"));
        assertEquals(List.of("f1", "f2"), selector.getListRows());
        // Flagging app B as blacklisted removes its f2; the empty blacklisted cloud E does not
        // affect f1.
        Fixtures.save("bos_devportal_bizcloud", "id", "E", "number", "E", "name", "Empty", "blacklisted", true);
        Fixtures.save("bos_devportal_bizapp", "id", "B", "number", "appB", "name", "AppB", "bizcloud", "C", "blacklisted", true);
        assertEquals(List.of("f1"), form.<BasedataEdit>getControl("inititem").showF7().getListRows());
        // Picking f1 sets inititem and clears the "{}" page parameter set earlier.
        selector.pick("f1");
        assertEquals("f1", ((DynamicObject) form.getModel().getValue("inititem")).getPkValue());
        assertNull(form.getModel().getValue("pageparam"));
    }

    @Test
    void thePageParameterDialogEditsTheTaskRowsParameters() {
        FormView form = newScheme("A", "N");
        form.getModel().setValue("inititem", "f1");
        // Clicking the pageparam field opens a modal child dialog for the task row's parameters.
        form.click("pageparam");
        FormView dialog = form.getChildren().get(0);
        assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
        IDataModel model = dialog.getModel();
        model.setValue("appid", "app1");
        model.setValue("caption", "Cap");
        model.createNewEntryRow("params");
        // The second params row gets p2; renaming it to p1, already used on row 0, is refused with
        // a tip and p2 stays.
        model.setValue("name", "p2", model.createNewEntryRow("params"));
        model.setValue("value", "v2", 1);
        model.setValue("name", "p1", 0);
        model.setValue("value", "v1", 0);
        model.setValue("name", "p1", 1);
        assertEquals(List.of("tip: 方法名称不允许重复"), dialog.getMessages());
        assertEquals("p2", model.getEntryEntity("params").get(1).getString("name"));
        // OK closes the dialog and writes JSON into pageparam with appid, caption, an empty
        // opentype and a paramsentry mapping each name to its value.
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        JSONObject stored = JSON.parseObject((String) form.getModel().getValue("pageparam"));
        assertEquals("app1", stored.getString("appid"));
        assertEquals("Cap", stored.getString("caption"));
        assertEquals("", stored.getString("opentype"));
        assertEquals("v2", stored.getJSONObject("paramsentry").getString("p2"));
        // Opening the dialog again reads that JSON back into the new dialog, with appid and both
        // rows.
        form.click("pageparam");
        IDataModel again = form.getChildren().get(1).getModel();
        assertEquals("app1", again.getValue("appid"));
        assertEquals(2, again.getEntryEntity("params").size());
    }

    @Test
    void theDialogOffersParameterTypesByModelType() {
        String[] modelTypes = {"BillFormModel", "BaseFormModel", "ReportFormModel", "DynamicFormModel", " "};
        // Bill and base models offer two parameter types, while report, dynamic and blank models
        // offer one.
        int[] sizes = {2, 2, 1, 1, 1};
        for (int i = 0; i < modelTypes.length; i++) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("imic_pageparam");
            parameter.setCustomParam("modeltype", modelTypes[i]);
            assertEquals(sizes[i], FormView.open(parameter).<ComboEdit>getControl("parametertype").getComboItems().size());
        }
    }
}
