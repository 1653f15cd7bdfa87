// Stand-in for the platform: the database a statement runs on (one store here).
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
