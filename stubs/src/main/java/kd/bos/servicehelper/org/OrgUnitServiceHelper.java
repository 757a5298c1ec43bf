// Stand-in for the host platform's API.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Org duties: an org holds the view types listed in its viewtypes entry. */
public class OrgUnitServiceHelper {
    public static List<Long> getAllOrg(String viewTypeNumber) {
        return orgs(new QFilter("viewtypes.viewtype.fnumber", "=", viewTypeNumber));
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewTypeNumber) {
        return orgs(new QFilter("viewtypes.viewtype.fnumber", "=", viewTypeNumber).and("id", "in", orgIds));
    }

    private static List<Long> orgs(QFilter filter) {
        return QueryServiceHelper.queryPrimaryKeys("bos_org", filter.toArray(), null, -1).stream()
                .map(id -> (Long) id).collect(Collectors.toList());
    }
}
