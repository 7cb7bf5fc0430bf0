package im.common;

import im.common.testing.TestBase;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class Unique
{
	public static class Tests extends TestBase
	{
		@Test
		public void testNiceId()
		{
			assertEquals(12, Unique.id().length());
			assertEquals(12, Unique.id().length());
			assertEquals(12, Unique.id().length());
		}
	}


	/**
	 * Starts at 0, so the first index() returns 1.
	 */
	private static final AtomicInteger _index = new AtomicInteger();


	/**
	 * A globally unique identifier in the standard UUID string form.
	 */
	public static String guid()
	{
		return Ensure.notNull(UUID.randomUUID().toString());
	}


	/**
	 * Generates a short random identifier of alternating letter and digit pairs that is easier to read than a
	 * GUID.
	 */
	public static String id()
	{
		final UUID uuid = UUID.randomUUID();
		// XOR folds both halves of the random UUID into one long.
		long x = Math.abs(uuid.getLeastSignificantBits() ^ uuid.getMostSignificantBits());

		final char[] buffer = new char[12];
		buffer[0] = (char)('a' + x % 26);
		// Each step consumes the digit just used, so later positions draw on higher parts of x.
		x /= 26;

		buffer[1] = (char)('a' + x % 26);
		x /= 26;

		buffer[2] = (char)('0' + x % 10);
		x /= 10;

		buffer[3] = (char)('0' + x % 10);
		x /= 10;

		buffer[4] = (char)('a' + x % 26);
		x /= 26;

		buffer[5] = (char)('a' + x % 26);
		x /= 26;

		buffer[6] = (char)('0' + x % 10);
		x /= 10;

		buffer[7] = (char)('0' + x % 10);
		x /= 10;

		buffer[8] = (char)('a' + x % 26);
		x /= 26;

		buffer[9] = (char)('a' + x % 26);
		x /= 26;

		buffer[10] = (char)('0' + x % 10);
		x /= 10;

		// 26^6 × 10^6 ≈ 3.1 × 10^14 combinations, so collisions are possible though rare.
		buffer[11] = (char)('0' + x % 10);

		return new String(buffer);
	}


	/**
	 * Increments a global counter and returns the new index.  Useful for anything that needs a unique index to
	 * be applied to it.
	 *
	 * CAREFUL not to allocate too many!  Use a string id if you need lots or else the counter will overflow.
	 */
	public static int index()
	{
		return _index.incrementAndGet();
	}


	private Unique() {}
}
