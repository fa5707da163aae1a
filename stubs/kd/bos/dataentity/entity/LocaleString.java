/*
 * Stand-in for the platform's multi-language text: one text, written to JSON as a plain string.
 */
package kd.bos.dataentity.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public class LocaleString {

	private final String text;

	@JsonCreator
	public LocaleString(String text) {
		this.text = text;
	}

	@JsonValue
	@Override
	public String toString() {
		return text;
	}
}
