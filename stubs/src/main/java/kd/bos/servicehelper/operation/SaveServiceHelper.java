// Stand-in for the host platform's API.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            ORM.save(o, null, 0);
        }
    }
}
