// Stand-in for the platform's product settings: the features switched off per application (bos_blackfeature).
package kd.bos.servicehelper.productsetting;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProductSettingServiceHelper {
    public static boolean hasBlackFeature(String app, String feature) {
        return QueryServiceHelper.exists("bos_blackfeature", new QFilter[] {new QFilter("app", "=", app), new QFilter("feature", "=", feature)});
    }
}
