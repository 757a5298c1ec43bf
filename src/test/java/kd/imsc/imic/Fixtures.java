/*
 * Builds test data directly through the save service. clear wipes every entity the tests touch,
 * basics lays down the shared cloud, apps and orgs, and scheme and newScheme turn a compact item
 * list into a scheme with steps and task rows. Tests call clear and then basics before anything
 * else, because later records load the app, dimension-type and org keys stored there. items reads
 * back the task keys that the save assigned.
 */
package kd.imsc.imic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data, stored through the stand-in's save as an administrator or another module would.
 */
public final class Fixtures {
    /**
     * Progress units and assign records are listed before schemes, and schemes before apps and
     * clouds, so clear deletes them in that order.
     */
    private static final String[] ENTITIES = {"imic_progressunit", "imic_assignrecord", "imic_initialscheme",
            "bos_devportal_bizapp", "bos_devportal_bizcloud", "bos_org", "bos_orgpattern", "bos_org_viewtype",
            "bos_user", "bos_entityobject", "bos_formmeta"};

    private Fixtures() {
    }

    public static void clear() {
        for (String entity : ENTITIES) {
            DeleteServiceHelper.delete(entity, null);
        }
    }

    /** Stores a new object of the entity with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // Walks the varargs in key/value pairs; an odd count fails on the last key with an index
        // out of bounds.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            o.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** Cloud C, apps A and B in it, the dimension type bos_org and orgs 100, 101, 102. */
    public static void basics() {
        save("bos_devportal_bizcloud", "id", "C", "number", "C", "name", "Cloud");
        save("bos_devportal_bizapp", "id", "A", "number", "appA", "name", "AppA", "bizcloud", "C");
        save("bos_devportal_bizapp", "id", "B", "number", "appB", "name", "AppB", "bizcloud", "C");
        save("bos_entityobject", "id", "bos_org", "number", "bos_org", "name", "Org");
        for (long org = 100; org <= 102; org++) {
            save("bos_org", "id", org, "number", "o" + org, "name", "Org" + org);
        }
    }

    /**
     * A scheme of the app, enabled; dimensionType null means without dimensions. Items are named,
     * a trailing '*' makes one must-set, and "|" starts the next step.
     */
    public static DynamicObject scheme(String app, String name, String dimensionType, boolean share, String... items) {
        DynamicObject scheme = newScheme(app, name, dimensionType, share, items);
        scheme(scheme);
        return scheme;
    }

    /** Stores the scheme and gives its key. */
    public static Object scheme(DynamicObject scheme) {
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme.getPkValue();
    }

    /** The same, not stored. */
    public static DynamicObject newScheme(String app, String name, String dimensionType, boolean share, String... items) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("imic_initialscheme");
        scheme.set("number", name);
        scheme.set("name", name);
        scheme.set("bizapp", BusinessDataServiceHelper.loadSingle(app, "bos_devportal_bizapp"));
        scheme.set("usedimension", dimensionType != null);
        scheme.set("dimensiontype", dimensionType == null ? null : BusinessDataServiceHelper.loadSingle(dimensionType, "bos_entityobject"));
        scheme.set("isalluse", share);
        DynamicObjectCollection steps = scheme.getDynamicObjectCollection("itemgroup");
        // The leading "|" opens the first step even when the items carry none. For
        // "a*","b","|c*","d", the joined text "|a*,b,|c*,d" splits into step1 holding a (must-set)
        // and b, and step2 holding c (must-set) and d. With no items, the lone "|" gives one empty
        // step.
        for (String item : ("|" + String.join(",", items)).split(",")) {
            if (item.startsWith("|")) {
                // The first step takes its type from the scheme's itemgroup entry, and later steps
                // reuse that type.
                DynamicObject step = new DynamicObject(steps.isEmpty() ? scheme.getDynamicObjectType().getEntries().get("itemgroup")
                        : steps.get(0).getDynamicObjectType());
                step.set("stepname", "step" + (steps.size() + 1));
                steps.add(step);
                item = item.substring(1);
            }
            // A bare "|" leaves an empty name after stripping, which adds a step with no task row.
            if (!item.isEmpty()) {
                DynamicObjectCollection rows = steps.get(steps.size() - 1).getDynamicObjectCollection("imic_initentry_items");
                DynamicObject row = new DynamicObject(steps.get(0).getDynamicObjectType().getEntries().get("imic_initentry_items"));
                // Every '*' is stripped from the name, but only a trailing one makes the item
                // must-set.
                row.set("itemname", item.replace("*", ""));
                row.set("initconfigmustset", item.endsWith("*"));
                rows.add(row);
            }
        }
        return scheme;
    }

    /** Gives the org the duty of the org view type. */
    public static void holds(long org, DynamicObject viewType) {
        // Expects an org with no duties yet, because the view type is set on row 0, which is then
        // the row just added.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(org, "bos_org");
        DynamicObjectCollection duties = stored.getDynamicObjectCollection("viewtypes");
        duties.add(new DynamicObject(stored.getDynamicObjectType().getEntries().get("viewtypes")));
        duties.get(0).set("viewtype", viewType);
        SaveServiceHelper.save(new DynamicObject[]{stored});
    }

    /** The keys of the scheme's task items, in order. */
    public static List<Long> items(DynamicObject scheme) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject step : scheme.getDynamicObjectCollection("itemgroup")) {
            // Casts each key to Long, so the scheme must already be saved; step order, then row
            // order, gives the indexes that tests pass when marking.
            step.getDynamicObjectCollection("imic_initentry_items").forEach(item -> ids.add((Long) item.getPkValue()));
        }
        return ids;
    }
}
