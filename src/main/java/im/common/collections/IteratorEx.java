/*
 * Factories for read-only iterators: an empty one, one over a single value, and one that yields a
 * head value followed by everything from an Iterable. A shared base class makes remove fail for
 * all of them. In the single and chaining iterators, a null field marks the value as already
 * handed out.
 */
package im.common.collections;

import im.common.Ensure;
import im.common.ProgramError;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

public class IteratorEx {
  public static abstract class IteratorBase<T> implements Iterator<T> {
    @Override
    public void remove() {
      throw ProgramError.withMessage("Removing from an iterator is just evil");
    }
  }

  private static class ChainingIterator<T> extends IteratorBase<T> {
    @Nullable
    private T _value;
    private Iterable<T> _restOfValues;
    @Nullable
    private Iterator<T> _nextIterator;

    public ChainingIterator(final T value, final Iterable<T> values) {
      _value = value;
      _restOfValues = values;
    }

    @Override
    public boolean hasNext() {
      // Once the head is taken, answers come from the rest iterator that next created.
      if (_value != null)
        return true;

      return Ensure.notNull(_nextIterator).hasNext();
    }

    @Override
    @Nullable
    public T next() {
      final T result = _value;
      if (result != null) {
        // The rest is only iterated after the head is consumed. If its iterator is itself a chain,
        // that chain's head and rest are copied in, which flattens nested chains so later calls
        // don't pass through layer after layer.
        final Iterator<T> next = _restOfValues.iterator();
        if (next instanceof ChainingIterator) {
          final ChainingIterator<T> asChain = (ChainingIterator<T>) next;

          _value = asChain._value;
          _restOfValues = asChain._restOfValues;
        } else {
          _value = null;
          _nextIterator = next;
        }

        return result;
      }

      return Ensure.notNull(_nextIterator).next();
    }
  }

  private static class EmptyIterator<T> extends IteratorBase<T> {
    @Override
    public boolean hasNext() {
      return false;
    }

    @Override
    public T next() {
      throw new NoSuchElementException();
    }
  }

  private static class SingleIterator<T> extends IteratorBase<T> {
    @Nullable
    private T _value;

    public SingleIterator(final T value) {
      _value = value;
    }

    @Override
    public boolean hasNext() {
      if (_value != null)
        return true;

      return false;
    }

    @Override
    public T next() {
      // Clearing the field after the first call makes hasNext false and makes a second next throw.
      final T result = _value;
      if (result == null)
        throw new NoSuchElementException();

      _value = null;

      return result;
    }
  }

  public static <T> Iterator<T> chain(final T value, final Iterable<T> values) {
    return new ChainingIterator<T>(value, values);
  }

  public static <T> Iterator<T> empty() {
    return new EmptyIterator<T>();
  }

  public static <T> Iterator<T> single(final T value) {
    return new SingleIterator<T>(value);
  }

  private IteratorEx() {
  }
}
