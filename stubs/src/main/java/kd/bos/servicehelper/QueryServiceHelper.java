// Stand-in for the host platform's API.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Flat rows keyed by the selected names; a reference selected alone gives its key. */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        ORM.Query query = new ORM.Query(EntityMetadataCache.getDataEntityType(entity));
        String select = ORM.translate(fields, query::col, true);
        String where = query.where(filters);
        String order = orderBy == null || orderBy.isBlank() ? "" : " ORDER BY " + ORM.translate(orderBy, query::col, false);
        return new DataSet("SELECT " + select + query.from() + where + order, query.params);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        ORM.Query query = new ORM.Query(EntityMetadataCache.getDataEntityType(entity));
        String select = ORM.translate(fields, query::col, true);
        String where = query.where(filters);
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObjectType type = new DynamicObjectType(entity, null);
        for (Map<String, Object> row : ORM.rows("SELECT " + select + query.from() + where, query.params)) {
            row.keySet().forEach(name -> type.addProperty(new DynamicProperty(name, "text")));
            DynamicObject o = new DynamicObject(type);
            row.forEach(o::set);
            result.add(o);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !queryPrimaryKeys(entity, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        List<Object> ids = ORM.ids(EntityMetadataCache.getDataEntityType(entity), filters, orderBy);
        return limit < 0 || ids.size() <= limit ? ids : ids.subList(0, limit);
    }
}
