/*
 * The debug console: reads one command a line from standard input, such as
 * "getcache -d region key", runs it with the context shared by all lines, and prints the result
 * or the error's message.
 */
package kd.bos.form.plugin.debug.cmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class DebugConsole {

	private final DebugCommandContext context = new DebugCommandContext();

	public static void main(String[] args) throws IOException {
		DebugConsole console = new DebugConsole();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (!line.isBlank()) {
				System.out.println(console.run(line));
			}
		}
	}

	/**
	 * Splits "getcache -d r k" into ["getcache", "d", "r k"]; a line without a parameter stays
	 * one element, and one without arguments gets an empty rest.
	 */
	public String run(String line) {
		String[] words = line.trim().split("\\s+", 3);
		String[] cmdStrings = words.length == 1 ? words
				: new String[] { words[0], words[1].replaceFirst("^-", ""), words.length > 2 ? words[2] : "" };
		try {
			if (!"getcache".equals(cmdStrings[0])) {
				return "debug command does not match.";
			}
			return new GetCacheCommand(context, cmdStrings).exec();
		} catch (RuntimeException e) {
			return e.getMessage();
		}
	}
}
