/*
 * State the debug console keeps between commands: the variables a listing saves for later
 * commands to name.
 */
package kd.bos.form.plugin.debug.cmd;

import java.util.HashMap;
import java.util.Map;

public class DebugCommandContext {

	private final Map<String, String> varExprMap = new HashMap<>();

	public Map<String, String> getVarExprMap() {
		return varExprMap;
	}
}
