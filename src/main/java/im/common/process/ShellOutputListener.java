/*
 * Receives a process's output lines and, last, its exit code.
 */
package im.common.process;

public interface ShellOutputListener {
	void onStderr(String line);
	void onStdout(String line);
	void onTerminate(int exitCode);
}
