// Stand-in for the platform's DBRoute: names a database; there is one database here.
package kd.bos.db;

/**
 * 数据库路由。
 */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
