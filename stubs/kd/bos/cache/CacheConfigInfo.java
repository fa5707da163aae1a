/*
 * Stand-in for the platform's local-cache settings: timeout in seconds and the size limit; the
 * in-process stand-in cache keeps its entries for the life of the process.
 */
package kd.bos.cache;

public class CacheConfigInfo {

	private int timeout;
	private int maxMemSize;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setMaxMemSize(int maxMemSize) {
		this.maxMemSize = maxMemSize;
	}
}
