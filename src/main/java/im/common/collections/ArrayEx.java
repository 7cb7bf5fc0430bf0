/*
 * Static helpers over plain arrays: one views an array as an Iterable, the other maps each element
 * through a Guava function into a new array whose runtime element type the caller gives.
 */
package im.common.collections;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import im.common.Ensure;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ArrayEx {
  public static <T> Iterable<T> toIterable(final T[] items) {
    return Ensure.notNull(Arrays.asList(items));
  }

  public static <A, B> B[] transform(final A[] items, final Class<B> returnElementType,
      final Function<? super A, ? extends B> function) {
    final Object[] b = (Object[]) Ensure.notNull(Array.newInstance(returnElementType, items.length));

    return Ensure.notNull(Lists.transform(Arrays.asList(items), function).toArray((B[]) b));
  }

  private ArrayEx() {
  }
}
