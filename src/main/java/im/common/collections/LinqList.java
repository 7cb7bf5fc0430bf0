/*
 * A lazy, chainable wrapper over arrays, collections, lists and plain or lazily built iterables.
 * Factory methods pick a private subclass that supplies iterator and, where it is cheap, count.
 * select and touch stack a Selector on top, which maps each element through a function only while
 * it is being iterated. Results can leave as a List or as an Observable.
 */
package im.common.collections;

import com.google.common.collect.Iterators;

import im.common.Ensure;
import im.common.Lazy;
import im.common.ProgramError;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.rx.Observable;
import im.common.rx.Scheduler;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class LinqList<T> implements Iterable<T> {
  private static class ArrayWrapper<T> extends LinqList<T> {
    private final T[] _theArray;

    public ArrayWrapper(final T[] theArray) {
      _theArray = theArray;
    }

    @Override
    public int count() {
      // The array and collection wrappers report their size directly instead of walking the
      // elements.
      return _theArray.length;
    }

    @Override
    public Iterator<T> iterator() {
      return Ensure.notNull(Iterators.forArray(_theArray));
    }
  }

  private static class CollectionWrapper<T> extends LinqList<T> {
    protected final Collection<T> _underlying;

    public CollectionWrapper(final Collection<T> underlying) {
      _underlying = underlying;
    }

    @Override
    public int count() {
      return _underlying.size();
    }

    @Override
    public Iterator<T> iterator() {
      return Ensure.notNull(_underlying.iterator());
    }
  }

  private static class IterableWrapper<T> extends LinqList<T> {
    private final Iterable<T> _underlying;

    public IterableWrapper(final Iterable<T> underlying) {
      _underlying = underlying;
    }

    @Override
    public Iterator<T> iterator() {
      return Ensure.notNull(_underlying.iterator());
    }
  }

  private static class ListWrapper<T> extends CollectionWrapper<T> {
    public ListWrapper(final List<T> underlying) {
      super(underlying);
    }

    /**
     * Returns a read-only view of the wrapped list rather than a copy.
     */
    @Override
    public List<T> toList() {
      return ListEx.readOnly((List<T>) _underlying);
    }
  }

  private static class SelectingIterator<T, TOther> implements Iterator<TOther> {
    private final Iterator<T> _underlying;
    private final Functions.Func1<T, TOther> _theFunction;

    public SelectingIterator(final Iterator<T> iterator, final Functions.Func1<T, TOther> theFunction) {
      _underlying = iterator;
      _theFunction = theFunction;
    }

    @Override
    public boolean hasNext() {
      return _underlying.hasNext();
    }

    @Override
    public TOther next() {
      // The function runs on each call to next, so iterating twice runs it twice.
      return _theFunction.apply(Ensure.notNull(_underlying.next()));
    }

    @Override
    public void remove() {
      throw ProgramError.withMessage("deleting from iterators is an abomination");
    }
  }

  private static class Selector<T, TOther> extends LinqList<TOther> {
    private final LinqList<T> _underlying;
    private final Functions.Func1<T, TOther> _theFunction;

    public Selector(final LinqList<T> underlying, final Functions.Func1<T, TOther> theFunction) {
      _underlying = underlying;
      _theFunction = theFunction;
    }

    /**
     * Mapping keeps the element count, so counting never runs the function.
     */
    @Override
    public int count() {
      return _underlying.count();
    }

    @Override
    public Iterator<TOther> iterator() {
      return new SelectingIterator<T, TOther>(Ensure.notNull(_underlying.iterator()), _theFunction);
    }
  }

  public static <T> LinqList<T> fromArray(final T[] theArray) {
    return new ArrayWrapper<T>(theArray);
  }

  public static <T> LinqList<T> wrapping(final Collection<T> underlying) {
    return new CollectionWrapper<T>(underlying);
  }

  public static <T> LinqList<T> wrapping(final Iterable<T> underlying) {
    return new IterableWrapper<T>(underlying);
  }

  /**
   * value() is read on each iterator() call, not when the wrapper is made.
   */
  public static <T> LinqList<T> wrapping(final Lazy<? extends Iterable<T>> underlying) {
    return new IterableWrapper<T>(new Iterable<T>() {
      @Override
      public Iterator<T> iterator() {
        return Ensure.notNull(underlying.value().iterator());
      }
    });
  }

  /**
   * Overloads are chosen at compile time: a List whose static type is Collection gets the
   * collection wrapper, whose toList copies the elements instead of giving a view.
   */
  public static <T> LinqList<T> wrapping(final List<T> underlying) {
    return new ListWrapper<T>(underlying);
  }

  /**
   * The default count walks a fresh iterator to the end; subclasses override it where a size is
   * already known.
   */
  public int count() {
    int n = 0;

    final Iterator<T> iter = iterator();
    while (iter.hasNext()) {
      n++;

      iter.next();
    }

    return n;
  }

  public void each(final Actions.Action1<T> action) {
    for (final T value : this)
      action.run(Ensure.notNull(value));
  }

  /**
   * On an empty source this fails in the iterator's next rather than returning null.
   */
  public T first() {
    return Ensure.notNull(iterator().next());
  }

  public <TOther> LinqList<TOther> select(final Functions.Func1<T, TOther> theFunction) {
    return new Selector<T, TOther>(this, theFunction);
  }

  /**
   * A LinqList is not a List, so ListEx.toList copies the elements into a new list.
   */
  public List<T> toList() {
    return ListEx.toList(this);
  }

  public Observable<T> toObservable() {
    return Observable.fromIterable(this);
  }

  public Observable<T> toObservable(final Scheduler scheduler) {
    return Observable.fromIterable(this, scheduler);
  }

  /**
   * The action runs lazily, once per element on each pass when the result is iterated, and not at
   * all when only count is called on it.
   */
  public LinqList<T> touch(final Actions.Action1<T> action) {
    return new Selector<T, T>(this, new Functions.Func1<T, T>() {
      @Override
      public T apply(final T input) {
        action.run(input);
        return input;
      }
    });
  }
}
