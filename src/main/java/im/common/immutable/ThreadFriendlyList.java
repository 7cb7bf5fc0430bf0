package im.common.immutable;

import com.google.common.collect.Iterators;

import im.common.Ensure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An immutable list like class which is less performant in terms of memory and bookkeeping but
 * makes the trade-off in order to be more thread friendly. Thread friendliness comes from the immutability,
 * which means that there is less chance of concurrency problems.
 * <p>
 * This class is suitable only for situations where mutations of List occur rarely and where the list is not
 * too large.
 **/
public class ThreadFriendlyList<T>
implements Iterable<T>
{
    /**
     * Each instance keeps its list unchanged after construction, so every change builds a new
     * instance.
     */
    public static <T> ThreadFriendlyList<T> empty()
    {
        return new ThreadFriendlyList<>(new ArrayList<T>());
    }

    private final List<T> _underlying;

    /**
     * Private, so each list it wraps is a fresh copy made in this class and held nowhere else.
     */
    private ThreadFriendlyList(List<T> values)
    {
        _underlying = Ensure.notNull("values", values);
    }

    public ThreadFriendlyList<T> add(T value)
    {
        // Copies the whole list on each add, so the cost grows with size; holders of the old
        // instance keep seeing the old contents.
        List<T> copy = new ArrayList<>(_underlying);
        copy.add(value);
        return new ThreadFriendlyList<>(copy);
    }

    public int count()
    {
        return _underlying.size();
    }

    @Override
    public Iterator<T> iterator()
    {
        // Wrapped so callers can't remove through the iterator and change a list other holders
        // share.
        return Ensure.notNull(Iterators.unmodifiableIterator(_underlying.iterator()));
    }

    public ThreadFriendlyList<T> without(T value)
    {
        List<T> copy = new ArrayList<>(_underlying);
        // Removes only the first equal element; when none matches, this same instance is returned.
        return copy.remove(value) ? new ThreadFriendlyList<>(copy) : this;
    }
}
