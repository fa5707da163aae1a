/*
 * Stand-in for the platform's query callback: it reads the result set of a query.
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

	T handle(ResultSet rs) throws Exception;
}
