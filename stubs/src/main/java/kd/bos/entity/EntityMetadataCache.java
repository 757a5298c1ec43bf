// Stand-in for the host platform's API.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

/** Reads metadata/&lt;form&gt;.json from the class path, once; the store's tables follow from it. */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            JSONObject meta = readMeta(name);
            if (meta == null) {
                throw new IllegalArgumentException("no metadata for " + name);
            }
            type = new MainEntityType(name, meta);
            TYPES.put(name, type);
            ORM.createTables(type);
        }
        return type;
    }

    /** A form, or an entry of one named as "form.entry". */
    public static DynamicObjectType getType(String name) {
        int dot = name.indexOf('.');
        return dot < 0 ? getDataEntityType(name) : getDataEntityType(name.substring(0, dot)).findEntry(name.substring(dot + 1));
    }

    public static JSONObject readMeta(String name) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
