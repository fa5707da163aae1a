/*
 * Base of the debug console's commands. initCmd keeps the command parameter, the token typed
 * after the dash; a subclass parses the rest itself and answers in exec.
 */
package kd.bos.form.plugin.debug.cmd;

public abstract class DebugCommand {

	private final DebugCommandContext context;
	private String cmdParam;

	public DebugCommand(DebugCommandContext ctx) {
		this.context = ctx;
	}

	protected void initCmd(String[] cmdStrings) {
		if (cmdStrings.length > 1) {
			this.cmdParam = cmdStrings[1];
		}
	}

	public String getCmdParam() {
		return cmdParam;
	}

	public DebugCommandContext getContext() {
		return context;
	}

	public abstract String exec();
}
