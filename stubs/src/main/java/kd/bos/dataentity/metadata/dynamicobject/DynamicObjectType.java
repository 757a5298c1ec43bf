// Stand-in for the host platform's API.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** An entity or entry: its fields, its entries and, for an entry, the type that holds it. */
public class DynamicObjectType {
    private final String name;
    private final DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DynamicProperty getProperty(int index) {
        return new ArrayList<>(properties.values()).get(index);
    }

    public ISimpleProperty getPrimaryKey() {
        return properties.get("id");
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    /** The entry path (such as "itemgroup.imic_initentry_items") down to the type named, or holding the field named. */
    public String pathTo(String key, boolean field) {
        for (DynamicObjectType e : entries.values()) {
            if (field ? e.properties.containsKey(key) : e.name.equals(key)) {
                return field ? e.name : "";
            }
            String sub = e.pathTo(key, field);
            if (sub != null) {
                return e.name + (sub.isEmpty() ? "" : "." + sub);
            }
        }
        return null;
    }

    public DynamicObjectType findEntry(String entry) {
        String path = pathTo(entry, false);
        if (path == null) {
            return null;
        }
        DynamicObjectType t = this;
        for (String e : (path.isEmpty() ? entry : path + "." + entry).split("\\.")) {
            t = t.entries.get(e);
        }
        return t;
    }

    /** The type (this one or an entry below it) that holds the field. */
    public DynamicObjectType ownerOf(String field) {
        if (properties.containsKey(field)) {
            return this;
        }
        String path = pathTo(field, true);
        return path == null ? null : findEntry(path.substring(path.lastIndexOf('.') + 1));
    }
}
