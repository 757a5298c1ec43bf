// Stand-in for the host platform's API.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LongProp;

/** A form's entity, built from its metadata file; the rest of the file (operations, plug-ins, controls) stays readable. */
public class MainEntityType extends DynamicObjectType {
    private final JSONObject meta;

    public MainEntityType(String name, JSONObject meta) {
        super(name, null);
        this.meta = meta;
        build(this, meta);
    }

    private static void build(DynamicObjectType t, JSONObject meta) {
        t.addProperty("string".equals(meta.getString("pk")) ? new DynamicProperty("id", "text") : new LongProp("id"));
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((name, spec) -> t.addProperty(DynamicProperty.parse(name, (String) spec)));
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((name, entryMeta) -> {
                DynamicObjectType entry = new DynamicObjectType(name, t);
                build(entry, (JSONObject) entryMeta);
                t.getEntries().put(name, entry);
            });
        }
    }

    public JSONObject getMeta() {
        return meta;
    }

    /** The operation's metadata: name, type, then its plug-in classes. */
    public String[] getOperation(String key) {
        String op = meta.getJSONObject("ops").getString(key);
        if (op == null) {
            throw new IllegalArgumentException("no operation " + key + " in " + getName());
        }
        return op.split(",");
    }
}
