/*
 * Stand-in for the platform's database route: a name whose JDBC URL DB looks up.
 */
package kd.bos.db;

public class DBRoute {

	public static final DBRoute meta = new DBRoute("meta");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}
}
