/*
 * Reports facts about the running process and host: platform, host names, directories, user and
 * process id. Most lookups catch failures and fall back to a default value instead of throwing.
 * Platform checks all go through selectByPlatform, which reads the os.name property on each call.
 * logEnvironment gathers environment variables and system properties, sorted by key, into a single
 * log entry.
 */
package im.common;

import im.common.collections.MapEx;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.time.DateTime;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

import sun.management.VMManagement;

public class Habitat
{
	/**
	 * The name of this application
	 */
	public static String applicationName()
	{
		// Fixed value; it is not read from any configuration.
		return "cycles";
	}


	public static Filename currentDirectory()
	{
		return Filename.from(Ensure.notNull(System.getProperty("user.dir")));
	}


	public static String fullDomainName()
	{
		try
		{
			final InetAddress iAddress = InetAddress.getLocalHost();
			// Falls back to the short host name when no canonical name is returned.
			return StringEx.denull(iAddress.getCanonicalHostName(), machineName());
		}
		catch (final Exception theException)
		{
			// Any lookup failure, such as an unresolvable local host, gives the short machine
			// name, which has its own fallback.
			return machineName();
		}
	}


	public static boolean isMac()
	{
		return selectByPlatform(false, false, true);
	}


	public static boolean isUnderDebugger()
	{
		try
		{
			final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
			final String input_args = runtime.getInputArguments().toString();
			// The argument list is turned into one bracketed string, such as "[-agentlib:jdwp=...,
			// -Xmx1g]", which is lowercased and searched for the debug agent option.
			if (input_args.toLowerCase().indexOf("-agentlib:jdwp") > 0) return true;
		}
		catch (final Throwable e)
		{
			return false;
		}

		return false;
	}


	public static boolean isUnix()
	{
		return selectByPlatform(false, true, false);
	}


	public static boolean isUnixOrMac()
	{
		return selectByPlatform(false, true);
	}


	public static boolean isWindows()
	{
		return selectByPlatform(true, false);
	}


	public static void logEnvironment()
	{
		// The dump is skipped under a debugger, so debug runs keep their log short.
		if (isUnderDebugger()) return;

		try
		{
			final StringBuilder out = new StringBuilder();
			out.append("-----------------------------------------------------------------------------" + "\n" +
				"Environment:");
			final Map<String, String> env = Ensure.notNull(System.getenv());
			for (final Map.Entry<String, String> property : MapEx.sortedByKey(env))
			{
				out.append("\n" +
					property.getKey() + "=" + property.getValue());
			}

			out.append("\n" + "-----------------------------------------------------------------------------" + "\n" +
				"Properties:");
			final Properties properties = Ensure.notNull(System.getProperties());
			// Properties is a map of Object to Object; it is cast so both sections can share the
			// sorted string-entry loop.
			final Map<String, String> propertiesT = MapEx.cast(properties);
			for (final Map.Entry<String, String> property : MapEx.sortedByKey(propertiesT))
			{
				out.append("\n" +
					property.getKey() + "=" + property.getValue());
			}
			out.append("\n" + "-----------------------------------------------------------------------------");

			Log.info(Ensure.notNull(out.toString()));
		}
		catch (final Throwable throwable)
		{
			Log.error(throwable, "Error gathering environment");
		}
	}


	@Nonnull
	public static String machineName()
	{
		try
		{
			return Ensure.notNull(InetAddress.getLocalHost().getHostName());
		}
		catch (final Exception theException)
		{
			// Placeholder host name, so the return is never null even when the local host cannot
			// be resolved.
			return "whoknows";
		}
	}


	/**
	 * Always throws; use Clock.now instead.
	 */
	@Deprecated private static DateTime now()
	{
		throw ProgramError.withMessage("Use Clock.now");
	}


	/**
	 * Always throws; use Clock.nowLocal instead.
	 */
	@Deprecated private static DateTime nowLocal()
	{
		throw ProgramError.withMessage("Use Clock.nowLocal");
	}


	public static String operatingSystem()
	{
		return StringEx.denull(System.getProperty("os.name"), "unknown");
	}


	public static int processId()
	{
		try
		{
			final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
			// Reaches the process id through private JVM management fields by reflection. Any
			// missing field or method, access refusal or cast failure lands in the catch below.
			final Field jvm = runtime.getClass().getDeclaredField("jvm");
			jvm.setAccessible(true);
			final VMManagement mgmt = (VMManagement)jvm.get(runtime);
			final Method pid_method = mgmt.getClass().getDeclaredMethod("getProcessId");
			pid_method.setAccessible(true);

			return (Integer)pid_method.invoke(mgmt);
		}
		catch (final Exception theException)
		{
			// Zero means the id could not be found; callers cannot tell it apart from a real id.
			return 0;
		}
	}


	public static <T> T selectByPlatform(final T windows, final T unixOrMac)
	{
		// Unix and Mac get the same value, so a two-way choice needs only one non-Windows
		// argument.
		return selectByPlatform(windows, unixOrMac, unixOrMac);
	}


	public static <T> T selectByPlatform(final T windows, final T unix, final T mac)
	{
		// Windows is tested before Mac, and any other name counts as Unix. For example, "Mac OS X"
		// returns mac and "Linux" returns unix.
		final String osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains("windows")) return windows;
		else if (osName.contains("mac")) return mac;
		else return unix;
	}


	public static Filename temp()
	{
		return Filename.from(Ensure.notNull(System.getProperty("java.io.tmpdir")));
	}


	public static String userName()
	{
		return Ensure.notNull(System.getProperty("user.name"));
	}
}
