/*
 * String and Observable helpers for any Iterable. The three shorter toString overloads fill in a
 * comma-space delimiter or no item limit, and all of them delegate to the four-argument form.
 */
package im.common.collections;

import im.common.Ensure;
import im.common.rx.Observable;

import javax.annotation.Nullable;

public class IterableEx {
  public static <T> Observable<T> toObservable(final Iterable<T> iterable) {
    return Observable.fromIterable(iterable);
  }

  public static <T> String toString(@Nullable final Iterable<T> list) {
    return IterableEx.toString(list, ", ", Integer.MAX_VALUE);
  }

  public static <T> String toString(@Nullable final Iterable<T> list, final int maximumItems) {
    return IterableEx.toString(list, ", ", maximumItems);
  }

  public static <T> String toString(@Nullable final Iterable<T> list, final String delimiter) {
    return IterableEx.toString(list, delimiter, Integer.MAX_VALUE);
  }

  public static <T> String toString(@Nullable final Iterable<T> list, final String delimiter, final int maximumItems) {
    if (list == null)
      return "";

    final StringBuilder output = new StringBuilder();

    boolean middle = false;

    // Counts down before appending, so a limit of 2 over three items yields "a, b" and stops once
    // the third item is fetched; a limit of 0 or less gives an empty string.
    int itemsLeft = maximumItems;
    for (final T item : list) {
      itemsLeft -= 1;
      if (itemsLeft < 0)
        break;

      if (middle)
        output.append(delimiter);
      else
        middle = true;
      output.append(item);
    }

    return Ensure.notNull(output.toString());
  }

  private IterableEx() {
    // use only static methods
  }
}
