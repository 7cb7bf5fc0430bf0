/*
 * Runs an external program and hands back its exit code and output, either collected into strings
 * or streamed line by line to a listener. execute prepares the command line, starts the process
 * and ties cancellation to destroying it. A failure to start comes back as a ShellOutput that only
 * carries the exception. Each waitForCompletion variant starts one reader thread per output
 * stream, waits for the process, joins both readers so all output is in, then closes the cancel
 * registration.
 */
package im.common.process;

import im.common.Disposable;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.SimpleError;
import im.common.collections.ListEx;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.jobs.CancelToken;
import im.common.rx.Observable;
import im.common.testing.TestBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

public class Shell {
	/**
	 * Collects a stream into one string, ending every line with '\n' whatever terminator the
	 * program used; a read error is appended as its text. create starts the thread, so output is
	 * complete only after join.
	 */
	static private class CollectingStreamReader extends StreamReader {
		static public CollectingStreamReader create(InputStream in) {
			CollectingStreamReader reader = new CollectingStreamReader(in);
			reader.start();
			return reader;
		}
		
		private final StringBuilder _buffer = new StringBuilder(10000);
		
		private CollectingStreamReader(InputStream in) {
			super(in);
		}
		
		public String output() {
			return Ensure.notNull(_buffer.toString());
		}

		@Override
		protected void processException(Exception ex) {
			_buffer.append(ex);
		}

		@Override
		protected void processLine(String line) {
			_buffer.append(line).append('\n');
		}
	}
	
	/**
	 * Passes each line to a callback on the reader's own thread, so a listener's stdout and stderr
	 * callbacks can run at the same time; read errors are dropped.
	 */
	static private class OutputStreamReader extends StreamReader {
		static public OutputStreamReader create(InputStream in, Actions.Action1<String> output) {
			OutputStreamReader reader = new OutputStreamReader(in, output);
			reader.start();
			return reader;
		}
		
		private final Actions.Action1<String> _output;
		
		private OutputStreamReader(InputStream in, Actions.Action1<String> output) {
			super(in);
			_output = output;
		}
		
		@Override
		protected void processException(Exception ex) {
		}

		@Override
		protected void processLine(String line) {
			_output.run(line);
		}
	}
	
	/**
	 * Stands for a process that was never started: completion gives exit code -1 and empty output,
	 * and the listener variant returns -1 without calling the listener.
	 */
	static private class ShellOutputException implements ShellOutput {
		private final Throwable _exception;
		
		public ShellOutputException(Throwable exception) {
			_exception = exception;
		}

		@Override
		@Nullable
		public Throwable exception() {
			return _exception;
		}

		@Override
		public String toString() {
			return Ensure.notNull(_exception.toString());
		}
		
		@Override
		public Observable<ShellUpdate> updates() {
			return Observable.error(_exception);
		}

		@Override
		public ShellResult waitForCompletion() {
			return ShellResultEmpty.instance;
		}

		@Override
		public int waitForCompletion(ShellOutputListener subject) {
			return -1;
		}
		
		@Override
		public boolean wasException() {
			return true;
		}
	}
	
	/**
	 * Wraps a started process together with the registration that destroys it on cancel. Each
	 * completion method closes that registration in finally, so later cancellation no longer
	 * reaches the process.
	 */
	static class ShellOutputImpl implements ShellOutput {
		private final Disposable _closer;
		private final Process _process;

		public ShellOutputImpl(Disposable closer, Process process) {
			_closer = closer;
			_process = process;
		}

		@Override
		@Nullable
		public Throwable exception() {
			return null;
		}

		@Override
		public Observable<ShellUpdate> updates() {
			throw ProgramError.notImplementedYet();
		}

		@Override
		public ShellResult waitForCompletion() {
			try {
				// Readers start before waitFor because a child that fills an unread pipe blocks
				// and would never exit; joining afterwards waits for the last buffered lines.
				CollectingStreamReader stdout = CollectingStreamReader.create(Ensure.notNull(_process.getInputStream()));
				CollectingStreamReader stderr = CollectingStreamReader.create(Ensure.notNull(_process.getErrorStream()));
				int exitCode = _process.waitFor();
				stdout.join();
				stderr.join();
				
				return new ShellResultImpl(exitCode, stdout.output(), stderr.output());
			} catch (Exception ex) {
				// Any failure yields the empty result (exit code -1, empty strings); an interrupt
				// also sets the thread's interrupt flag again so callers can still see it.
				if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
				return ShellResultEmpty.instance;
			} finally {
				_closer.close();
			}
		}
		
		@Override
		public int waitForCompletion(final ShellOutputListener handler) {
			OutputStreamReader stdout = OutputStreamReader.create(Ensure.notNull(_process.getInputStream()), 
			  new Actions.Action1<String>() {
				@Override
				public void run(String line) { handler.onStdout(line); }
			});
			
			OutputStreamReader stderr = OutputStreamReader.create(Ensure.notNull(_process.getErrorStream()), 
			  new Actions.Action1<String>() {
				@Override
				public void run(String line) { handler.onStderr(line); }
			});

			try {
				int exitCode = _process.waitFor();
			
				// Both joins come before onTerminate, so the listener has seen every line by then,
				// as testEveryLineReachesListener checks.
				stderr.join();
				stdout.join();
				
				handler.onTerminate(exitCode);
				
				return exitCode;
			} catch (InterruptedException e) {
				// Unlike the collecting variant, an interrupt here surfaces as an unchecked
				// ProgramError.
				throw ProgramError.insteadOf(e);
			} finally {
				_closer.close();
			}
		}
		
		@Override
		public boolean wasException() {
			return false;
		}
	};

	static private class ShellResultEmpty implements ShellResult {
		static public final ShellResult instance = new ShellResultEmpty();
		
		@Override
		public int exitCode() {
			return -1;
		}

		@Override
		public String standardError() {
			return "";
		}

		@Override
		public String standardOutput() {
			return "";
		}
		
	}
	
	static private class ShellResultImpl implements ShellResult {
		public int _exitCode;
		public String _standardError;
		public String _standardOutput;
		
		/**
		 * Takes standard output before standard error, the reverse of the field order.
		 */
		public ShellResultImpl(int exitCode, String standardOutput, String standardError) {
			_exitCode = exitCode;
			_standardOutput = standardOutput;
			_standardError = standardError;
		}

		@Override
		public int exitCode() {
			return _exitCode;
		}

		@Override
		public String standardError() {
			return _standardError;
		}

		@Override
		public String standardOutput() {
			return _standardOutput;
		}		
	}

	/**
	 * Thread that reads a stream line by line until end of input, decoding with the platform
	 * default charset, and hands lines and errors to the subclass.
	 */
	static private abstract class StreamReader extends Thread {
		private final InputStream in;
		
		public StreamReader(InputStream in) {
			this.in = in;
		}
		
		public void close() {
			try {
				in.close();
			} catch (Exception ex) {
				throw ProgramError.insteadOf(ex);
			}
		}
		
		protected abstract void processException(Exception ex);
		
		protected abstract void processLine(String line);
		
		@Override
		public void run() {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(in));
			
				String line = null;
				while ((line = br.readLine()) != null) {
					processLine(line);
				}
			} catch (Exception e) {
				processException(e);
			} finally {
				try { Ensure.notNull(br).close(); } catch (IOException e) { processException(e); } 
			}
		}
	}
	
	static public class Tests extends TestBase {

		@Test
		public void runBatchFile42() {
			// Batch scripts only run on Windows, so elsewhere the test passes without doing
			// anything.
			if (!Habitat.isWindows()) return;
			
			Filename file = tempDir().write("hello.bat", 
				"exit /B 42\r\n"
			);

			// A .bat path goes through the cmd.exe branch of execute, and exit /B 42 sets the exit
			// code that comes back.
			ShellOutput output = Shell.execute(CancelToken.create(), file.fullPath());
			
			assertEquals(42, output.waitForCompletion().exitCode());
		}
		
		@Test
		public void runBatchFileZero() {
			if (!Habitat.isWindows()) return;
			
			Filename file = tempDir().write("hello.cmd", 
				"exit /B 0\r\n"
			);

			ShellOutput output = Shell.execute(CancelToken.create(), file.fullPath());
			
			assertEquals(0, output.waitForCompletion().exitCode());
		}
		
		@Test
		public void testEveryLineReachesListener() {
			if (Habitat.isWindows()) return;

			// execute marks the script executable before starting it, so the shebang script can
			// run directly.
			Filename file = tempDir().write("lines.sh", "#!/bin/sh\nseq 1 5000\n");
			final List<String> lines = new ArrayList<String>();
			final List<Integer> linesAtEnd = new ArrayList<Integer>();

			Shell.execute(CancelToken.create(), file.fullPath()).waitForCompletion(new ShellOutputListener() {
				@Override
				public void onStderr(String line) { }

				@Override
				public void onStdout(String line) { lines.add(line); }

				@Override
				public void onTerminate(int exitCode) { linesAtEnd.add(lines.size()); }
			});

			assertEquals(ListEx.from(5000), linesAtEnd);
			assertEquals("5000", lines.get(4999));
		}

		@Test
		public void testCollectedOutputKeepsEveryLine() {
			if (Habitat.isWindows()) return;

			Filename file = tempDir().write("lines.sh", "#!/bin/sh\nseq 1 5000\n");
			StringBuilder expected = new StringBuilder();
			// The expected text is "1\n2\n...5000\n", with each line ending in '\n' as the
			// collector writes it.
			for (int line = 1; line <= 5000; line++) expected.append(line).append('\n');

			assertEquals(expected.toString(), Shell.execute(CancelToken.create(), file.fullPath()).waitForCompletion().standardOutput());
		}

		@Ignore("for local fun")
		@Test
		public void testLocal() {
			ShellOutput output = Shell.execute(CancelToken.create(), "D:\\Temp\\ConsoleApplication1.exe");
			
			ShellResult result = output.waitForCompletion();
			
			System.out.println("Exit code is " + result.exitCode());
			System.out.println("Standard Output");
			System.out.println(result.standardOutput());
			System.out.println("Standard Error");
			System.out.println(result.standardError());
		}

	}
	
	static public ShellOutput execute(CancelToken cancel, List<String> commands) {
		try {
			List<String> actualCommands = commands;
			
			// batch files on Windows have to be run through cmd.exe
			if (Habitat.isWindows() && (commands.get(0).endsWith(".bat") || commands.get(0).endsWith(".cmd"))) {
				// The list is copied first because it may be fixed-size, as Arrays.asList from the
				// varargs overload is, and this leaves the caller's list unchanged; ["x.bat", "a"]
				// becomes [cmd.exe path, "/C", "x.bat", "a"].
				List<String> newList = new ArrayList<String>(commands);
				newList.add(0, "C:\\windows\\system32\\cmd.exe");
				newList.add(1, "/C");
				actualCommands = newList;
			} else {
				// Every other program, on Windows too, is marked executable first.
				final Filename first = Filename.from(Ensure.notNull(commands.get(0)));
				first.makeExecutable();
			}
			
			final ProcessBuilder pb = new ProcessBuilder(actualCommands);
			
			// This is checked after the command is prepared but before start, so an already
			// cancelled token never launches anything.
			if (cancel.isCancelled()) return new ShellOutputException(SimpleError.withMessage("cancelled"));
			
			final Process process = Ensure.notNull(pb.start());
			
			// The returned Disposable is the closer that the completion methods close when done.
			Disposable closer = cancel.onCancel(new Actions.Action() {
				@Override
				public void run() {
					process.destroy();
				}
			});
			
			return new ShellOutputImpl(closer, process);
		} catch (Exception ex) {
			return new ShellOutputException(ex);
		}
	}

	static public ShellOutput execute(CancelToken cancel, String... commands) {
		return execute(cancel, Ensure.notNull(Arrays.asList(commands)));
	}
}
