/*
 * Stand-in for the platform's high-availability policy of a distributed cache; Redis here has one
 * node, so the policy carries nothing.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
