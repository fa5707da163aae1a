/*
 * Stand-in for the platform's request context: the account and the user come from the settings
 * kd.accountId (default 100) and kd.userId (default 1).
 */
package kd.bos.context;

public class RequestContext {

	private static final RequestContext CONTEXT = new RequestContext();

	public static RequestContext get() {
		return CONTEXT;
	}

	public String getAccountId() {
		return System.getProperty("kd.accountId", "100");
	}

	public String getUserId() {
		return System.getProperty("kd.userId", "1");
	}
}
