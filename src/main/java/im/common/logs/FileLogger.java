/*
 * Logs to timestamped files in a directory and moves to a new file once the current one passes a
 * size limit. create makes the directory and builds the logger around a closure that opens the
 * next free name. It then opens the first file; until then, writes go to a discarding stream.
 * PrintStreamLogger calls checkStreams before each entry, and an oversized file is replaced
 * through setStreams, which closes the old one.
 */
package im.common.logs;

import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Unique;
import im.common.functions.Functions;
import im.common.io.Filename;
import im.common.time.Clock;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

import javax.annotation.Nullable;

import org.apache.commons.io.output.NullOutputStream;

public class FileLogger extends PrintStreamLogger {
	static public long defaultRollThreshold = 10000000L;
	
	static private PrintStream dummy = new PrintStream(NullOutputStream.NULL_OUTPUT_STREAM);
	
	static private Filename calculateFilename(final Filename directory, final String logFileStem) {
		for(int index = 0; index < 10000; index++) {
			// Names take the form stem.<time>.log for index 0 and stem.<time>_0003.log for index
			// 3, since %04d pads to four digits; the first name not on disk is used.
			Filename file = directory.slash(logFileStem + "." +  Clock.now().toStringSortableShort() + (index > 0 ? String.format("_%04d.log", index) : ".log"));
			if (!file.exists()) return file;
		}
		
		// no free numbered name left, fall back to a unique suffix
		return directory.slash(logFileStem + "." + Clock.now().toStringSortableShort() + Unique.id() + ".log");
	}
	
	static public FileLogger create(Filename directory) { 
		return create(directory, Habitat.applicationName(), defaultRollThreshold); 
	}
	
	static public FileLogger create(final Filename directory, long rollThreshold) { 
		return create(directory, Habitat.applicationName(), rollThreshold); 
	}

	static public FileLogger create(final Filename directory, final String logFileStem) {
		return create(directory, logFileStem, defaultRollThreshold);
	}
	
	static public FileLogger create(final Filename directory, final String logFileStem, long rollThreshold) {
		directory.ensureDirectory();
		
		FileLogger logger = new FileLogger(new Functions.Func<FileOutputStream>() {
			@Override
			public FileOutputStream run() {
				try {
					return new FileOutputStream(FileLogger.calculateFilename(directory, logFileStem).asFile(), true);
				} catch (FileNotFoundException theException) {
					throw ProgramError.insteadOf(theException);
				}
			}
			
		}, rollThreshold);
		
		logger.changeStreams();
		return logger;
	}
	
	@Nullable
	private FileChannel _outputChannel;
	
	private final long _rollThreshold;
	private final Functions.Func<FileOutputStream> _streamOpener;
	
	private FileLogger(Functions.Func<FileOutputStream> streamOpener, long rollThreshold) {
		super(dummy, dummy);
		_streamOpener = streamOpener;
		// Limits below 100000 bytes are raised to it, so create(dir, 5000) rolls at 100000.
		_rollThreshold = Math.max(rollThreshold, 100000L);
	}
	
	protected void changeStreams() {
		FileOutputStream stream = Ensure.notNull(_streamOpener.run());
		
		_outputChannel = Ensure.notNull(stream.getChannel());

		PrintStream printStream = new PrintStream(stream, true);
		
		setStreams(printStream, printStream);
	}
	
	@Override
	protected synchronized void checkStreams() {
		try {
			// This runs before the entry is written, so the entry that crosses the limit still
			// lands in the old file and each file ends a little over the limit.
			if (Ensure.notNull(_outputChannel).size() > _rollThreshold) {
				changeStreams();
			}
		} catch (Exception theException) { 
			throw ProgramError.insteadOf(theException);
		}
	}
}
