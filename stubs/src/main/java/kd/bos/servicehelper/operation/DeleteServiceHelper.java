// Stand-in for the host platform's API.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Deletes rows with their entry rows. */
public class DeleteServiceHelper {
    public static void delete(String entity, QFilter[] filters) {
        ORM.delete(EntityMetadataCache.getDataEntityType(entity), filters);
    }

    public static void delete(MainEntityType type, Object[] pks) {
        ORM.delete(type, new QFilter("id", "in", pks).toArray());
    }
}
