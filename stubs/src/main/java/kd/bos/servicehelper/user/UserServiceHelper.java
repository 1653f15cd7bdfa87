// Stand-in for the platform's user service: the departments a user belongs to, read from the seeded
// multi-select field bos_user.depts.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
    /** The user's departments, in the order they were seeded; none for an unknown user. */
    public static List<Long> getDepartments(Long userId) {
        List<Long> depts = new ArrayList<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("depts")) {
                depts.add(row.getLong("fbasedataid_id"));
            }
        }
        return depts;
    }
}
