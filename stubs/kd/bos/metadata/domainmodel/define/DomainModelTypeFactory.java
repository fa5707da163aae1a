/*
 * Stand-in for the platform's domain-model factory: the Redis hash of the entity domain models
 * of one locale.
 */
package kd.bos.metadata.domainmodel.define;

public class DomainModelTypeFactory {

	public static String getEntityRedisCacheKey(String locale) {
		return "domainmodel.entity." + locale;
	}
}
