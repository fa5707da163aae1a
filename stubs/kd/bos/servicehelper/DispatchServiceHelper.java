/*
 * Stand-in for the platform's service dispatcher: every app runs in this process, so the named
 * service is the class kd.bos.service.<service>, and its method with that name and argument
 * count is called.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

	public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
		try {
			Class<?> service = Class.forName("kd.bos.service." + serviceName);
			for (Method method : service.getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
					return method.invoke(service.getDeclaredConstructor().newInstance(), args);
				}
			}
			throw new IllegalArgumentException("no service method " + serviceName + "." + methodName);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
