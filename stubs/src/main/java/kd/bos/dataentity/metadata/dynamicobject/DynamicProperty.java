// Stand-in for the host platform's API.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A field of an entity, typed by its metadata kind: text, bool, long, int, decimal, date, locale,
 * ref (one referenced object) or mref (several).
 */
public class DynamicProperty implements ISimpleProperty {
    /** Row type of a multi-reference value; index 2 is the referenced key. */
    private static final DynamicObjectType MUL_ROW = new DynamicObjectType("mulrow", null);

    static {
        for (String name : new String[]{"id", "seq", "fbasedataid_id", "fbasedataid"}) {
            MUL_ROW.addProperty("id".equals(name) ? new LongProp(name) : new DynamicProperty(name, "text"));
        }
    }

    private final String name;
    private final String kind;
    private String refName;
    private String defaultValue;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    /** Parses a metadata spec such as "text", "text=1", "ref:bos_org" or "mref:bos_org". */
    public static DynamicProperty parse(String name, String spec) {
        String[] typeAndDefault = spec.split("=", 2);
        String[] kindAndRef = typeAndDefault[0].split(":", 2);
        DynamicProperty p = new DynamicProperty(name, kindAndRef[0]);
        p.refName = kindAndRef.length > 1 ? kindAndRef[1] : null;
        p.defaultValue = typeAndDefault.length > 1 ? typeAndDefault[1] : null;
        return p;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public DynamicObjectType getRefType() {
        return EntityMetadataCache.getType(refName);
    }

    /** A text field without a default starts as an empty string, as the host gives it. */
    public Object getDefaultValue() {
        return "mref".equals(kind) ? new MulBasedataDynamicObjectCollection()
                : "text".equals(kind) && defaultValue == null ? "" : convert(defaultValue);
    }

    /** Turns a value given by a caller or read from the store into the value this field holds. */
    public Object convert(Object v) {
        if (v == null && !"bool".equals(kind) && !"mref".equals(kind)) {
            return null;
        }
        String s = String.valueOf(v);
        switch (kind) {
            case "bool":
                return Boolean.TRUE.equals(v) || "1".equals(s) || "true".equals(s);
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
            case "decimal":
                return new BigDecimal(s);
            case "date":
                return v;
            case "locale":
                return v instanceof OrmLocaleValue ? v : new OrmLocaleValue(v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : s);
            case "ref":
                return v instanceof DynamicObject ? v : BusinessDataServiceHelper.loadSingle(v, getRefType());
            case "mref":
                MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
                Collection<?> items = v == null ? List.of() : v instanceof Collection ? (Collection<?>) v
                        : v instanceof Object[] ? Arrays.asList((Object[]) v) : List.of(v);
                for (Object item : items) {
                    DynamicObject ref = (DynamicObject) DynamicProperty.parse(name, "ref:" + refName).convert(item);
                    DynamicObject row = new DynamicObject(MUL_ROW);
                    row.set("seq", rows.size());
                    row.set("fbasedataid_id", ref.getPkValue());
                    row.set("fbasedataid", ref);
                    rows.add(row);
                }
                return rows;
            default:
                return v instanceof LocaleString ? v.toString() : s;
        }
    }
}
