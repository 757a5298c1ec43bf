/*
 * Drives the progress report form imic_initprogress end to end. report opens it with filter pairs,
 * rows flattens each result row to scheme/dimension/completed/all/percent, and each test checks
 * rows, messages, selector lists or opened forms. setUp stores scheme S1 in app A without
 * dimensions, with 3 of its 4 items marked. It also stores scheme S2 in app B on bos_org, assigned
 * to orgs 100 and 101, with one of its two items marked for org 100.
 */
package kd.imsc.imic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.imic.business.deliveryinitial.InitMarkServiceImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProgressReportTest {
    private Object s1;
    private Object s2;

    @BeforeEach
    void setUp() {
        Fixtures.clear();
        Fixtures.basics();
        // Items a, b and c are marked one call each while d stays open, so 3 of 4 are done, which
        // the first test reads as 75.
        s1 = SchemeFormTest.mark(Fixtures.scheme("A", "S1", null, false, "a*", "b", "|c*", "d"), 0, 1, 2);
        DynamicObject scheme = Fixtures.scheme("B", "S2", "bos_org", false, "x", "y");
        s2 = scheme.getPkValue();
        Fixtures.save("imic_assignrecord", "initialscheme", s2, "dimension", "100", "org", 100L);
        Fixtures.save("imic_assignrecord", "initialscheme", s2, "dimension", "101", "org", 101L);
        // isOrgId true with dimension "100" records x against org 100 only, so org 101 stays at 0
        // of 2.
        new InitMarkServiceImpl().markComplete((Long) s2, Fixtures.items(scheme).subList(0, 1), true, "100", 7L, new Date());
    }

    static FormView report(Object... filters) {
        FilterInfo filter = new FilterInfo();
        // filters alternates field name and value; an odd count fails on the last name.
        for (int i = 0; i < filters.length; i += 2) {
            filter.addFilterItem((String) filters[i], filters[i + 1]);
        }
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("imic_initprogress");
        parameter.setQueryParam(queryParam);
        return FormView.open(parameter);
    }

    /** Each row as scheme name/org/completed/all/progress. */
    static List<String> rows(FormView report) {
        // initprogress arrives here as a percent, so S1's 3 of 4 prints 75 where the service
        // itself answers 0.7500.
        return report.getModel().getEntryEntity("reportlistap").stream().map(r -> r.getString("initialscheme.name") + "/"
                + (r.get("dimension") == null ? "-" : r.getDynamicObject("dimension").getPkValue()) + "/"
                + r.get("completeditems") + "/" + r.get("allitem") + "/" + r.get("initprogress")).collect(Collectors.toList());
    }

    static DynamicObject app(String id) {
        return BusinessDataServiceHelper.loadSingle(id, "bos_devportal_bizapp");
    }

    @Test
    void theReportShowsTheProgressOfTheAppsSchemesWithinTheRange() {
        FormView report = report("bizappfiltercolum", app("A"));
        assertEquals(List.of("S1/-/3/4/75"), rows(report));
        IDataModel model = report.getModel();
        // A lower bound of 80 drops S1's 75, while bounds of 70 and 75 keep it, so the upper bound
        // includes 75 itself.
        model.setValue("rategtfiltercolumn", 80);
        report.query();
        assertEquals(List.of(), rows(report));
        model.setValue("rategtfiltercolumn", 70);
        model.setValue("rateltfiltercolumn", 75);
        report.query();
        assertEquals(List.of("S1/-/3/4/75"), rows(report));
        // With mustsetfiltercolumn "0", the total falls to 2, the starred items a and c, while the
        // completed count stays 3. Progress therefore reaches 150, and the upper bound is raised
        // to 200 to keep the row.
        model.setValue("mustsetfiltercolumn", "0");
        model.setValue("rateltfiltercolumn", 200);
        report.query();
        assertEquals(List.of("S1/-/3/2/150"), rows(report));
    }

    @Test
    void dimensionSchemesShowARowPerAssignedOrgNarrowedByOrgPatternAndViewType() {
        // Rows follow the assign records, one per org, each with S2's two items as its total.
        assertEquals(List.of("S2/100/1/2/50", "S2/101/0/2/0"), rows(report("bizappfiltercolum", app("B"))));
        assertEquals(List.of("S2/101/0/2/0"), rows(report("bizappfiltercolum", app("B"), "orgfiltercolum", 101L)));
        DynamicObject pattern = Fixtures.save("bos_orgpattern", "number", "p", "name", "P");
        DynamicObject viewType = Fixtures.save("bos_org_viewtype", "fnumber", "vt", "name", "VT");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(100L, "bos_org");
        org.set("orgpattern", pattern);
        SaveServiceHelper.save(new DynamicObject[]{org});
        // Org 100 gets pattern p and org 101 gets view type vt, so each narrowing filter keeps
        // exactly one row.
        Fixtures.holds(101L, viewType);
        assertEquals(List.of("S2/100/1/2/50"), rows(report("bizappfiltercolum", app("B"), "orgpatternfilterculomn", pattern)));
        assertEquals(List.of("S2/101/0/2/0"), rows(report("bizappfiltercolum", app("B"), "orgviewtypeculomn", viewType)));
    }

    @Test
    void aQueryWithoutAppOrWithCrossedBoundsIsRefused() {
        FormView report = report();
        // The query is refused without an app; when the lower bound 80 exceeds the upper bound 50,
        // it shows an error and leaves the list empty.
        assertEquals(List.of("error: 查询条件：\"应用\"不能为空。"), report.getMessages());
        report = report("bizappfiltercolum", app("A"), "rategtfiltercolumn", 80, "rateltfiltercolumn", 50);
        assertTrue(report.getMessages().get(0).startsWith("error: 查询条件：初始化进度大于等于（%）的值80"));
        assertEquals(List.of(), rows(report));
    }

    @Test
    void theSelectorsFollowTheUserTheAppAndThePatterns() {
        DynamicObject user = Fixtures.save("bos_user", "number", "u", "name", "U");
        // User u may use only app B, so the app selector lists only B.
        user.getDynamicObjectCollection("bizapps").add(new DynamicObject(user.getDynamicObjectType().getEntries().get("bizapps")));
        user.getDynamicObjectCollection("bizapps").get(0).set("bizapp", "B");
        SaveServiceHelper.save(new DynamicObject[]{user});
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        FormView report = report();
        assertEquals(List.of("B"), report.<BasedataEdit>getControl("bizappfiltercolum").showF7().getListRows());
        // The scheme selector opens nothing until an app is set; message 0 is the missing-app
        // error raised by opening the report with no filter.
        assertNull(report.<BasedataEdit>getControl("schemefiltercolum").showF7());
        assertEquals("error: 请先选择查询条件：\"应用\"。", report.getMessages().get(1));
        // S3 in app A is stored disabled, so app A's scheme selector still lists only S1.
        DynamicObject disabled = Fixtures.newScheme("A", "S3", null, false, "z");
        disabled.set("enable", "0");
        Fixtures.scheme(disabled);
        report.getModel().setValue("bizappfiltercolum", "A");
        assertEquals(List.of(s1), report.<BasedataEdit>getControl("schemefiltercolum").showF7().getListRows());
        DynamicObject pattern = Fixtures.save("bos_orgpattern", "number", "p", "name", "P");
        Fixtures.save("bos_org", "id", 103L, "number", "o103", "name", "Org103", "orgpattern", pattern.getPkValue());
        // Four orgs: 100 to 102 from basics, plus 103.
        assertEquals(4, report.<BasedataEdit>getControl("orgfiltercolum").showF7().getListRows().size());
        report.getModel().setValue("orgfiltercolum", List.of(100L));
        // Choosing a pattern clears the chosen orgs and narrows the org selector to 103, the only
        // org with pattern p.
        report.getModel().setValue("orgpatternfilterculomn", pattern);
        assertTrue(((List<?>) report.getModel().getValue("orgfiltercolum")).isEmpty());
        assertEquals(List.of(103L), report.<BasedataEdit>getControl("orgfiltercolum").showF7().getListRows());
        report.getModel().setValue("schemefiltercolum", s1);
        // Changing the app clears the chosen scheme.
        report.getModel().setValue("bizappfiltercolum", "B");
        assertTrue(((List<?>) report.getModel().getValue("schemefiltercolum")).isEmpty());
    }

    @Test
    void aRowLinksToItsSchemeAndItsGuide() {
        FormView report = report("bizappfiltercolum", app("B"));
        // Row 1 is S2's org-101 row. Its scheme link opens the scheme in view mode, and the view
        // button opens the guide with that row's app number appB, its scheme and its dimension.
        report.<ReportList>getControl("reportlistap").clickHyperLink("initialscheme", 1);
        report.itemClick("view");
        FormShowParameter scheme = report.getShownForms().get(0);
        assertEquals("imic_initialscheme", scheme.getFormId());
        assertEquals(OperationStatus.VIEW, scheme.getStatus());
        assertEquals(s2, report.getChildren().get(0).getModel().getDataEntity().getPkValue());
        FormShowParameter guide = report.getShownForms().get(1);
        assertEquals("imic_initguide", guide.getFormId());
        assertEquals("appB", guide.getCustomParam("initAppId"));
        assertEquals(s2, guide.getCustomParam("initialscheme"));
        assertEquals(101L, guide.getCustomParam("dimension"));
    }
}
