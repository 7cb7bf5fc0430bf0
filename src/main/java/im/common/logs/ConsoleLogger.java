/*
 * Shared logger that writes info entries to standard output and errors to standard error.
 */
package im.common.logs;

import im.common.Ensure;

public class ConsoleLogger extends PrintStreamLogger {
	static public Logger instance = new ConsoleLogger();
	
	private ConsoleLogger() {
		super(
			Ensure.notNull(System.out),
			Ensure.notNull(System.err)
		);
	}
}
