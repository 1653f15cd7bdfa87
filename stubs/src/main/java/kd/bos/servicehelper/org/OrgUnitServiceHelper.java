// Stand-in for the platform's org service: the delegation relations between orgs of two views (such
// as asset unit "09" to accounting org "10"), read from the seeded entity bos_org_biz; the views an
// org belongs to, read from bos_org.viewtypes (a comma list such as "09,10").
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The orgs of toViewType that the org of fromViewType is related to; the flag changes nothing here. */
    public static List<Long> getFromOrgs(String fromViewType, Long orgId, String toViewType, boolean flag) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz", "toorg", new QFilter[] {new QFilter("fromorg", "=", orgId),
                new QFilter("fromviewtype", "=", fromViewType), new QFilter("toviewtype", "=", toViewType)})) {
            orgs.add(row.getLong("toorg"));
        }
        return orgs;
    }

    /** The orgs that belong to the view type. */
    public static List<Long> getOrgsOfViewType(String viewType) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id,viewtypes", null)) {
            if (Arrays.asList(String.valueOf(row.getString("viewtypes")).split(",")).contains(viewType)) {
                orgs.add(row.getLong("id"));
            }
        }
        return orgs;
    }
}
