/*
 * Calls the mark and query services directly on scheme S1 of app A, whose items a*, b | c*, d give
 * item indexes 0 to 3, and inspects the stored imic_progressunit records. mark always passes user
 * 7, isOrgId false and no dimension. The tests cover the running count kept on units, single and
 * batch progress answers, refusals of double marks, held locks and unmarked items, and reset.
 */
package kd.imsc.imic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.imic.business.deliveryinitial.InitMarkServiceImpl;
import kd.imsc.imic.business.deliveryinitial.InitProgressQueryServiceImpl;
import kd.imsc.imic.deliveryinitial.InitProgressQueryService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProgressServiceTest {
    private final InitMarkServiceImpl marks = new InitMarkServiceImpl();
    private final InitProgressQueryService progress = InitProgressQueryServiceImpl.getInstance();
    private long s1;
    private List<Long> items;

    @BeforeEach
    void setUp() {
        Fixtures.clear();
        Fixtures.basics();
        DynamicObject scheme = Fixtures.scheme("A", "S1", null, false, "a*", "b", "|c*", "d");
        s1 = (Long) scheme.getPkValue();
        items = Fixtures.items(scheme);
    }

    private JSONObject mark(int... indexes) {
        return marks.markComplete(s1, pick(indexes), false, null, 7L, new Date());
    }

    private List<Long> pick(int... indexes) {
        return java.util.Arrays.stream(indexes).mapToObj(items::get).collect(java.util.stream.Collectors.toList());
    }

    private DynamicObject[] units() {
        // Loads every unit of S1; the tests rely on their order matching the order of marking.
        return BusinessDataServiceHelper.load("imic_progressunit", "id", new QFilter("initialscheme", "=", s1).toArray());
    }

    @Test
    void markCompleteKeepsTheCountOnTheLastUnit() {
        // Marking a and b in one call stores one unit per item, but only the last, b, carries the
        // total 2 and lastcompleted; a's unit holds 0.
        assertTrue(mark(0, 1).getBoolean("success"));
        DynamicObject[] units = units();
        assertEquals(2, units.length);
        assertEquals(0, units[0].getLong("completeditems"));
        assertFalse(units[0].getBoolean("lastcompleted"));
        assertEquals(items.get(1), units[1].getDynamicObject("initialschemeentryid").getPkValue());
        assertEquals(2, units[1].getLong("completeditems"));
        assertTrue(units[1].getBoolean("lastcompleted"));
    }

    @Test
    void querySingleSchemeProgressCountsAllOrMustSetItems() {
        mark(0, 1);
        mark(2);
        JSONObject all = progress.querySingleSchemeProgress(s1, null, true);
        assertEquals(3, all.getIntValue("completeditems"));
        assertEquals(4, all.getIntValue("allitem"));
        // Three of four items gives 0.7500, a BigDecimal at scale 4; with mustSet false the total
        // is 2.
        assertEquals(new BigDecimal("0.7500"), all.getBigDecimal("initprogress"));
        assertEquals(2, progress.querySingleSchemeProgress(s1, null, false).getIntValue("allitem"));
    }

    @Test
    void markingTwiceOrUnderAHeldLockIsRefusedAndStoresNothing() {
        mark(2);
        // A second mark of c is refused, and the refusal names the item key.
        JSONObject again = mark(2);
        assertFalse(again.getBoolean("success"));
        assertTrue(again.getString("message").contains(String.valueOf(items.get(2))));
        // The lock key is the class name, '#', the scheme key, then '$' plus the dimension, here
        // null rendered as "null". Holding it elsewhere makes mark(3) fail with that key in its
        // message.
        String lockId = InitMarkServiceImpl.class.getName() + "#" + s1 + "$null";
        DLock held = DLock.create(lockId);
        assertTrue(held.tryLock());
        try {
            JSONObject locked = mark(3);
            assertFalse(locked.getBoolean("success"));
            assertTrue(locked.getString("message").contains(lockId));
        } finally {
            held.unlock();
        }
        // Only the first mark of c stored a unit; neither refused call wrote anything.
        assertEquals(1, units().length);
    }

    @Test
    void markUnCompleteMovesTheCountAndRefusesWhatIsNotMarked() {
        mark(0, 1);
        // Unmarking a drops its unit and moves the total onto b's unit, now 1 and last; unmarking
        // a again is refused with its key.
        assertTrue(marks.markUnComplete(s1, pick(0), null).getBoolean("success"));
        DynamicObject[] units = units();
        assertEquals(1, units.length);
        assertEquals(1, units[0].getLong("completeditems"));
        assertTrue(units[0].getBoolean("lastcompleted"));
        JSONObject again = marks.markUnComplete(s1, pick(0), null);
        assertFalse(again.getBoolean("success"));
        assertTrue(again.getString("message").contains(String.valueOf(items.get(0))));
    }

    @Test
    void resetActionClearsTheProgress() {
        mark(0, 1);
        assertTrue(marks.resetAction(s1, null).getBoolean("success"));
        assertEquals(0, units().length);
        // Zero keeps scale 4, so it is compared with ZERO.setScale(4).
        assertEquals(BigDecimal.ZERO.setScale(4), progress.querySingleSchemeProgress(s1, null, true).getBigDecimal("initprogress"));
    }

    @Test
    void batchQueryGivesARowPerAssignedOrSharedDimension() {
        DynamicObject s2 = Fixtures.scheme("B", "S2", "bos_org", false, "x", "y");
        long s2Id = (Long) s2.getPkValue();
        Fixtures.save("imic_assignrecord", "initialscheme", s2Id, "dimension", "100", "org", 100L);
        Fixtures.save("imic_assignrecord", "initialscheme", s2Id, "dimension", "101", "org", 101L);
        // isOrgId true stores dimension "100" as the unit's org reference, org 100.
        assertTrue(marks.markComplete(s2Id, Fixtures.items(s2).subList(0, 1), true, "100", 7L, new Date()).getBoolean("success"));
        assertEquals(100L, BusinessDataServiceHelper.load("imic_progressunit", "org",
                new QFilter("initialscheme", "=", s2Id).toArray())[0].getDynamicObject("org").getPkValue());
        JSONArray rows = progress.batchQuerySchemeProgress(Set.of(s2Id), Set.of("100", "101"), true);
        assertEquals(2, rows.size());
        for (Object row : rows) {
            JSONObject r = (JSONObject) row;
            // Per dimension row, 100 has x done and 101 has nothing; both total 2.
            assertEquals("100".equals(r.getString("dimension")) ? 1 : 0, r.getIntValue("completeditems"));
            assertEquals(2, r.getIntValue("allitem"));
        }
        rows = progress.batchQuerySchemeProgress(Set.of(s1, s2Id), Set.of("100", "101"), true);
        // S1 has no dimension and no marks in this test, so its row carries completeditems 0
        // rather than null, and all 4 items.
        JSONObject noDimension = (JSONObject) rows.stream().filter(r -> ((JSONObject) r).getLongValue("initialscheme") == s1).findFirst().get();
        assertEquals(0, noDimension.getInteger("completeditems"));
        assertEquals(4, noDimension.getIntValue("allitem"));
        DynamicObject shared = Fixtures.scheme("A", "S3", "bos_org", true, "z");
        // Shared scheme S3 needs no assign record; of dimensions 100, 102 and 999, only the two
        // orgs basics stored give rows.
        assertEquals(2, progress.batchQuerySchemeProgress(Set.of((Long) shared.getPkValue()), Set.of("100", "102", "999"), true).size());
    }

    @Test
    void batchQueryRefusesMixedDimensionTypesAndAnswersNullForNoSchemes() {
        Fixtures.save("bos_entityobject", "id", "bos_user", "number", "bos_user", "name", "User");
        long a = (Long) Fixtures.scheme("A", "D1", "bos_org", false, "x").getPkValue();
        long b = (Long) Fixtures.scheme("B", "D2", "bos_user", false, "x").getPkValue();
        // Schemes on different dimension types, bos_org and bos_user, in one batch throw
        // KDBizException, while a null or empty scheme set answers null rather than an empty
        // array.
        assertThrows(KDBizException.class, () -> progress.batchQuerySchemeProgress(Set.of(a, b), null, true));
        assertNull(progress.batchQuerySchemeProgress(null, null, true));
        assertNull(progress.batchQuerySchemeProgress(Set.of(), null, true));
    }
}
