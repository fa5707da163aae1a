/*
 * Stand-in for the platform's database access: a query runs on the JDBC URL of the setting
 * kd.db.<route>. The default is an H2 database in data/meta that holds the
 * table T_META_MAINENTITYINFO.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class DB {

	private static final String DEFAULT_URL = "jdbc:h2:./data/meta;AUTO_SERVER=TRUE;INIT=CREATE TABLE IF NOT EXISTS "
			+ "T_META_MAINENTITYINFO(FID VARCHAR(36) PRIMARY KEY, FNUMBER VARCHAR(100), FTABLENAME VARCHAR(100), "
			+ "FMODELTYPE VARCHAR(50))";

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		String url = System.getProperty("kd.db." + route.getRouteKey(), DEFAULT_URL);
		try (Connection con = DriverManager.getConnection(url);
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			return handler.handle(rs);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
