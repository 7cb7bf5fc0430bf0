/*
 * Two levels, error and info, each with plain and format-with-arguments forms, plus throwable
 * forms for errors.
 */
package im.common.logs;

public interface Logger {
	void error(String message);
	void error(String format, Object... args);
	void error(Throwable error, String message);
	void error(Throwable error, String format, Object... args);

	void info(String message);
	void info(String format, Object... args);
}
