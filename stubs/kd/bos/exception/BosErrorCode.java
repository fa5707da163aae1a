/*
 * Stand-in for the platform's error codes: bOS shows its first argument as the message.
 */
package kd.bos.exception;

public class BosErrorCode {

	public static final ErrorCode bOS = new ErrorCode("bOS", "%s");
}
