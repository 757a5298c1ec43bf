/*
 * Runs save, enable and delete on imic_initialscheme through the platform operation service. It
 * then checks stored enable flags, entry items and the imic_progressunit and imic_assignrecord
 * rows that point at a scheme. The static helpers run, enable and count are shared with the list
 * tests. setUp seeds the fixtures and registers bos_user as an entity object, so a scheme can take
 * it as a dimension type.
 */
package kd.imsc.imic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.imic.business.deliveryinitial.InitMarkServiceImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SchemeOperationTest {

    @BeforeEach
    void setUp() {
        Fixtures.clear();
        Fixtures.basics();
        Fixtures.save("bos_entityobject", "id", "bos_user", "number", "bos_user", "name", "User");
    }

    /**
     * Runs one operation on a single in-memory scheme with default options. A successful save
     * gives that object its primary key, which the save test checks is not 0.
     */
    static OperationResult run(String operation, DynamicObject scheme) {
        return OperationServiceHelper.execute(operation, MetadataServiceHelper.getDataEntityType("imic_initialscheme"),
                new DynamicObject[]{scheme}, OperateOption.create());
    }

    /**
     * Reads the flag from storage, not from the object passed in. A refused save therefore still
     * shows "0" even though the object in memory was set to "1".
     */
    static String enable(DynamicObject scheme) {
        return BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "imic_initialscheme").getString("enable");
    }

    /**
     * Counts the rows of the given entity whose initialscheme equals the id.
     */
    static int count(String entity, Object schemeId) {
        return QueryServiceHelper.query(entity, "id", new QFilter("initialscheme", "=", schemeId).toArray()).size();
    }

    @Test
    void saveOfANewSchemeWithoutDimensionsDisablesTheOthersOfItsApp() {
        DynamicObject other = Fixtures.scheme("A", "P", null, false, "p");
        DynamicObject elsewhere = Fixtures.scheme("B", "Q", null, false, "q");
        // The scheme is saved with two items. After the save, P in the same app A is disabled,
        // while Q in app B stays enabled.
        DynamicObject scheme = Fixtures.newScheme("A", "N", null, false, "a", "|b");
        assertTrue(run("save", scheme).isSuccess());
        assertNotEquals(0L, scheme.getPkValue());
        assertEquals(2, Fixtures.items(BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "imic_initialscheme")).size());
        assertEquals("0", enable(other));
        assertEquals("1", enable(elsewhere));
    }

    @Test
    void saveWithoutARemovedItemDropsItsProgressAndRecounts() {
        DynamicObject scheme = Fixtures.scheme("A", "S", null, false, "a", "b", "c");
        List<Long> items = Fixtures.items(scheme);
        InitMarkServiceImpl marks = new InitMarkServiceImpl();
        // Progress is marked in two calls: the first two items, then the third.
        marks.markComplete((Long) scheme.getPkValue(), items.subList(0, 2), false, null, 7L, new Date());
        marks.markComplete((Long) scheme.getPkValue(), items.subList(2, 3), false, null, 7L, new Date());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "imic_initialscheme");
        // Removes the third item from the first item group and saves without it.
        stored.getDynamicObjectCollection("itemgroup").get(0).getDynamicObjectCollection("imic_initentry_items").remove(2);
        assertTrue(run("save", stored).isSuccess());
        DynamicObject[] units = BusinessDataServiceHelper.load("imic_progressunit", "id",
                new QFilter("initialscheme", "=", scheme.getPkValue()).toArray(), "id");
        // Units are loaded ordered by id. Two remain, and the later one points at the second item
        // with two completed items and the last-completed flag. This is the state as if the third
        // item had never been marked.
        assertEquals(2, units.length);
        assertEquals(items.get(1), units[1].getDynamicObject("initialschemeentryid").getPkValue());
        assertEquals(2, units[1].getLong("completeditems"));
        assertTrue(units[1].getBoolean("lastcompleted"));
    }

    @Test
    void saveWithChangedDimensionSettingsClearsProgressAndAssignments() {
        DynamicObject scheme = Fixtures.scheme("B", "S", "bos_org", false, "a");
        Object id = scheme.getPkValue();
        Fixtures.save("imic_assignrecord", "initialscheme", id, "dimension", "100", "org", 100L);
        new InitMarkServiceImpl().markComplete((Long) id, Fixtures.items(scheme), true, "100", 7L, new Date());
        // Saving with unchanged settings keeps the one progress unit and the one assignment
        // record.
        assertTrue(run("save", BusinessDataServiceHelper.loadSingle(id, "imic_initialscheme")).isSuccess());
        assertEquals(1, count("imic_progressunit", id));
        assertEquals(1, count("imic_assignrecord", id));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "imic_initialscheme");
        // Changing isalluse and saving clears both the progress and the assignments of the scheme.
        stored.set("isalluse", true);
        assertTrue(run("save", stored).isSuccess());
        assertEquals(0, count("imic_progressunit", id));
        assertEquals(0, count("imic_assignrecord", id));
    }

    @Test
    void saveOfADisabledSchemeSkipsTheValidatorAnEnabledOneIsRefused() {
        Fixtures.scheme("A", "D", "bos_org", false, "d");
        DynamicObject scheme = Fixtures.newScheme("A", "N", null, false, "a");
        scheme.set("enable", "0");
        // The disabled scheme saves even though D is enabled with a dimension in the same app.
        assertTrue(run("save", scheme).isSuccess());
        scheme.set("enable", "1");
        OperationResult refused = run("save", scheme);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getAllErrorOrValidateInfo().get(0).contains("已存在启用维度管理方案[D]"));
        // The refused save writes nothing, so the stored flag stays "0".
        assertEquals("0", enable(scheme));
    }

    /**
     * Columns: the kind of X, the kind of Y, Y's enable flag, Y's dimension type, Y's assigned
     * dimension, and the expected error fragment, where '' means enable succeeds. A plain scheme
     * has no dimension, shared sets the shared flag, and own uses a dimension without sharing. X
     * is always assigned dimension "100". So the row own, own, 1, bos_org, 100 gives both schemes
     * dimension 100 and expects the conflict error, while 101 lets the enable through.
     */
    @ParameterizedTest
    @CsvSource({
        "plain, own, 1, bos_org, '', 已存在启用维度管理方案",
        "shared, plain, 1, bos_org, '', 已存在未启用维度管理方案",
        "shared, own, 1, bos_org, '', 全局共享方案，请调整后再启用",
        "own, plain, 1, bos_org, '', 已存在未启用维度管理方案",
        "own, shared, 1, bos_org, '', 已存在全局共享",
        "own, shared, 0, bos_user, '', 维度类型与当前方案不一致",
        "own, own, 0, bos_user, '', 维度类型与当前方案不一致",
        "own, own, 1, bos_org, 100, 分配范围冲突",
        "own, own, 1, bos_org, 101, ''",
    })
    void enableIsCheckedAgainstTheOtherSchemesOfTheApp(String current, String other, String otherEnable,
                                                        String otherType, String otherAssigned, String error) {
        // For a plain Y, the type column is ignored and no dimension is set.
        DynamicObject y = Fixtures.newScheme("A", "Y", "plain".equals(other) ? null : otherType, "shared".equals(other), "y");
        y.set("enable", otherEnable);
        Fixtures.save("imic_assignrecord", "initialscheme", Fixtures.scheme(y), "dimension", otherAssigned);
        DynamicObject x = Fixtures.newScheme("A", "X", "plain".equals(current) ? null : "bos_org", "shared".equals(current), "x");
        x.set("enable", "0");
        Fixtures.save("imic_assignrecord", "initialscheme", Fixtures.scheme(x), "dimension", "100");
        OperationResult result = OperationServiceHelper.executeOperate("enable", "imic_initialscheme",
                new Object[]{x.getPkValue()}, OperateOption.create());
        // Success must hold exactly when no error is expected. X's stored flag becomes "1" only
        // then.
        assertEquals(error.isEmpty(), result.isSuccess());
        assertEquals(error.isEmpty() ? "1" : "0", enable(x));
        if (!error.isEmpty()) {
            // Only the first error is matched. The full list is the failure message, to help
            // diagnose a mismatch.
            assertTrue(result.getAllErrorOrValidateInfo().get(0).contains(error), result.getAllErrorOrValidateInfo().toString());
        }
    }

    @Test
    void enableOfASchemeWithoutDimensionsDisablesTheOthersOfItsApp() {
        DynamicObject other = Fixtures.scheme("A", "P", null, false, "p");
        DynamicObject elsewhere = Fixtures.scheme("B", "Q", null, false, "q");
        DynamicObject scheme = Fixtures.newScheme("A", "N", null, false, "a");
        scheme.set("enable", "0");
        Fixtures.scheme(scheme);
        // Enable goes through executeOperate by id. It disables the other schemes of app A just as
        // a save does.
        assertTrue(OperationServiceHelper.executeOperate("enable", "imic_initialscheme", new Object[]{scheme.getPkValue()},
                OperateOption.create()).isSuccess());
        assertEquals("1", enable(scheme));
        assertEquals("0", enable(other));
        assertEquals("1", enable(elsewhere));
    }

    @Test
    void deleteRemovesTheSchemesWithTheirProgressAndAssignments() {
        Object[] ids = new Object[3];
        for (int i = 0; i < 3; i++) {
            DynamicObject scheme = Fixtures.scheme("B", "S" + i, "bos_org", false, "a");
            ids[i] = scheme.getPkValue();
            Fixtures.save("imic_assignrecord", "initialscheme", ids[i], "dimension", "10" + i);
            // Each scheme gets its own dimension, "100", "101" or "102", with a matching
            // assignment and progress.
            new InitMarkServiceImpl().markComplete((Long) ids[i], Fixtures.items(scheme), false, "10" + i, 7L, new Date());
        }
        OperateOption option = OperateOption.create();
        // Names the progress and assignment entities in the ignorerefentityids option. With it,
        // the delete is expected to succeed despite the rows that point at the schemes.
        option.setVariableValue("ignorerefentityids", "imic_progressunit,imic_assignrecord");
        assertTrue(OperationServiceHelper.executeOperate("delete", "imic_initialscheme", new Object[]{ids[0], ids[1]}, option).isSuccess());
        for (int i = 0; i < 3; i++) {
            // Only the third scheme was left out of the delete. It keeps its row, its progress
            // unit and its assignment, while the first two keep none.
            int left = i == 2 ? 1 : 0;
            assertEquals(left, QueryServiceHelper.query("imic_initialscheme", "id", new QFilter("id", "=", ids[i]).toArray()).size());
            assertEquals(left, count("imic_progressunit", ids[i]));
            assertEquals(left, count("imic_assignrecord", ids[i]));
        }
        // Each scheme had the single item "a". One item row left across all schemes shows that the
        // deleted schemes' entries went with them.
        assertEquals(1, QueryServiceHelper.query("imic_initialscheme", "itemgroup.imic_initentry_items.itemname as item", null).size());
    }
}
