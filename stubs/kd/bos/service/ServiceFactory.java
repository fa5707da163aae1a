/*
 * Stand-in for the platform's service factory: services run in this process.
 */
package kd.bos.service;

public class ServiceFactory {

	public static Object getService(Class<?> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
