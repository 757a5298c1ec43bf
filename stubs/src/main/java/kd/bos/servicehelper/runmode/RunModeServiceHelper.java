// Stand-in for the host platform's API.
package kd.bos.servicehelper.runmode;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Apps and clouds flagged blacklisted in the store, by id with their names. */
public class RunModeServiceHelper {
    public static Map<String, String> getAppBlacklist() {
        return blacklist("bos_devportal_bizapp");
    }

    public static Map<String, String> getCloudBlacklist() {
        return blacklist("bos_devportal_bizcloud");
    }

    private static Map<String, String> blacklist(String entity) {
        Map<String, String> list = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,name", new QFilter("blacklisted", "=", true).toArray())) {
            list.put(row.getString("id"), row.getString("name"));
        }
        return list;
    }
}
