package im.common.collections;

import com.google.common.collect.Lists;

import im.common.Ensure;

import java.util.Collections;
import java.util.List;

public class ListEx {
  /**
   * An unmodifiable list. Writing to this list should throw an exception.
   */
  public static <T> List<T> empty() {
    return Ensure.notNull(Collections.<T> emptyList());
  }

  /**
   * A mutable list filled with `values`.
   */
  public static <T> List<T> from(final T... values) {
    // Copies values into a new ArrayList, so changing the list leaves the array alone.
    return Ensure.notNull(Lists.newArrayList(values));
  }

  /**
   * A read-only view of `list`
   */
  public static <T> List<T> readOnly(final List<? extends T> list) {
    return Ensure.notNull(Collections.unmodifiableList(list));
  }

  public static <T> List<T> toList(final Iterable<? extends T> iterable) {
    // A List is returned as the same instance, neither copied nor made read-only, so writes reach
    // the caller's list.
    if (iterable instanceof List<?>)
      return (List<T>) iterable;

    return Ensure.notNull(Lists.newArrayList(iterable));
  }

  private ListEx() {
    // static-only
  }
}
