// Stand-in for the platform's permission service: the orgs a user may work in, read from the seeded
// entity perm_userorg (user, org, and optionally the entity and permission item the grant is limited to).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static List<Long> getAllPermOrgs(long userId, String entityNum, String permItemId) {
        QFilter[] filters = new QFilter[] {new QFilter("user", "=", userId),
                new QFilter("entity", "=", "").or(new QFilter("entity", "=", entityNum)),
                new QFilter("permitem", "=", "").or(new QFilter("permitem", "=", permItemId))};
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org", filters)) {
            if (!orgs.contains(row.getLong("org"))) {
                orgs.add(row.getLong("org"));
            }
        }
        return orgs;
    }
}
