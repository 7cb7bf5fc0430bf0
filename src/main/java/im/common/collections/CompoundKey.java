/*
 * Builds keys from several objects so they can act together as one map or set key. Equality,
 * hashing and the string form all work element by element over the stored values. The nested JUnit
 * tests check that equal parts give equal keys and that the text is joined with underscores.
 */
package im.common.collections;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

public class CompoundKey {
  public static class Tests extends TestBase {
    @Test
    public void testEquals() {
      final CompoundKey a = CompoundKey.from(23, "hello");
      final CompoundKey b = CompoundKey.from(23, "goodbye");
      final CompoundKey c = CompoundKey.from(23, "hello");

      assertEquals(a, c);
      assertFalse(a.equals(b));
      assertEquals(a.hashCode(), c.hashCode());
      assertFalse(a.hashCode() == b.hashCode());
    }

    @Test
    public void testtoString() {
      final CompoundKey key = CompoundKey.from(1, "islessthan", 2);

      assertEquals("1_islessthan_2", key.toString());
    }
  }

  /**
   * Rejects an empty argument list, and keeps the array as given without copying it.
   */
  public static CompoundKey from(final Object... values) {
    if (values.length == 0)
      throw ProgramError.withMessage("you need some values");

    return new CompoundKey(values);
  }

  private final Object[] _values;

  private CompoundKey(final Object[] values) {
    _values = values;
  }

  @Override
  public boolean equals(@Nullable final Object obj) {
    if (obj == null)
      return false;
    if (!(obj instanceof CompoundKey))
      return false;

    final CompoundKey other = (CompoundKey) obj;

    final Object[] otherValues = other._values;

    if (this._values.length != otherValues.length)
      return false;

    // Elements must match position by position, so from(1, 2) is not equal to from(2, 1).
    for (int i = 0; i < this._values.length; i++) {
      if (!this._values[i].equals(otherValues[i]))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int soFar = 0;

    // XOR ignores order and cancels repeats, so from(1, 2) and from(2, 1) share a hash, and
    // from(5, 5) hashes to 0.
    for (final Object value : this._values)
      soFar ^= value.hashCode();

    return soFar;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();

    boolean firstTime = true;
    for (final Object value : this._values) {
      if (firstTime)
        firstTime = false;
      else
        builder.append("_");

      builder.append(Safe.string(value));
    }

    return Ensure.notNull(builder.toString());
  }
}
