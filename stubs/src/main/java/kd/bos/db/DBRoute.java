// Stand-in for the platform: names the database of an application; one in-memory store serves all.
package kd.bos.db;

public class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
