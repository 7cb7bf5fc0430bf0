/*
 * Static front for logging: plain calls go to a default logger, the console at first, and
 * loggerFor looks up loggers by category. toDirectory switches the default or a category to a
 * FileLogger. Under a debugger, it keeps the console instead.
 */
package im.common.logs;

import im.common.Habitat;
import im.common.ThrowableEx;
import im.common.collections.MapEx;
import im.common.io.Filename;

import java.util.HashMap;
import java.util.Map;

public final class Log {
	static final private Map<String, Logger> _categoryLogger = new HashMap<String, Logger>();
	
	static private Logger _logger = ConsoleLogger.instance;
	
	static public void error(String message) { _logger.error(message); }
	static public void error(String format, Object... args) { _logger.error(format, args); }
	static public void error(Throwable error, String message) { _logger.error(error, message); }
	static public void error(Throwable error, String format, Object... args) { _logger.error(error, format, args); }

	static public void info(String message) { _logger.info(message); }
	static public void info(String format, Object... args) { _logger.info(format, args); }
	
	/**
	 * An unknown category gets the default logger current at call time; a caller that keeps it
	 * will not follow a later toDirectory.
	 */
	static public Logger loggerFor(String category) { return MapEx.getDefault(_categoryLogger, category, _logger); }

	static public void stackTrace(Throwable theError) { 
		// Any failure while logging the trace is swallowed, so reporting an error never throws
		// from here.
		try { error(ThrowableEx.stackTrace(theError)); } catch (Throwable e) {}
	}

	static public void toDefault() { _logger = ConsoleLogger.instance; }
	static public void toDefault(String category) { _categoryLogger.put(category, ConsoleLogger.instance); }
	
	static public void toDirectory(Filename directory) { 
		if (Habitat.isUnderDebugger())
			toDefault();
		else
			_logger = FileLogger.create(directory); 
	}

	static public void toDirectory(String category, Filename directory) { 
		if (Habitat.isUnderDebugger())
			toDefault(category);
		else
			_categoryLogger.put(category, FileLogger.create(directory, category)); 
	}
	
	private Log() { }
}
