// Stand-in for the host platform's API.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A user may use the apps listed in the user's bizapps entry. */
public class PermissionServiceHelper {
    public static List<String> getUserBizApps(Long userId) {
        return QueryServiceHelper.query("bos_user", "bizapps.bizapp as bizapp", new QFilter("id", "=", userId).toArray())
                .stream().map(row -> row.getString("bizapp")).filter(app -> app != null).collect(Collectors.toList());
    }
}
