// Stand-in for the host platform's API.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Whole objects with their entries and references loaded; the field list is not needed for that. */
public class BusinessDataServiceHelper {
    private static final int DEPTH = 2;

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return ORM.load(type, pk, DEPTH);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objects = load(entity, fields, filters);
        return objects.length == 0 ? null : objects[0];
    }

    /**
     * Both FromCache variants read the store again on every call, with no cache behind them,
     * unlike the platform's FromCache methods, which serve objects from a cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = loadSingle(pk, type);
            if (o != null) {
                objects.add(o);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /**
     * The field list is ignored, so whole objects are loaded, whereas the platform loads only the
     * listed fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return load(ORM.ids(type, filters, orderBy).toArray(), type);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject o : load(entity, fields, filters, orderBy)) {
            objects.put(o.getPkValue(), o);
        }
        return objects;
    }
}
