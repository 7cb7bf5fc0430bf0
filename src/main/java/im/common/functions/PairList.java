/*
 * Keeps an ordered list of two-value Tuples, built with create and add and read back in insertion
 * order by iterating.
 */
package im.common.functions;

import im.common.Ensure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PairList<TFirst, TSecond> implements Iterable<Tuple<TFirst, TSecond>>
{
    /**
     * An ArrayList, so repeated and duplicate pairs are all kept.
     */
    private final List<Tuple<TFirst, TSecond>> _underlying;

    public static <TFirst, TSecond> PairList<TFirst, TSecond> create() {
        return new PairList<>(new ArrayList<Tuple<TFirst, TSecond>>());
    }

    private PairList(ArrayList<Tuple<TFirst, TSecond>> copy) {
        _underlying = copy;
    }

    public void add(TFirst first, TSecond second) {
        _underlying.add(Tuple.from(first, second));
    }

    @Override
    public Iterator<Tuple<TFirst, TSecond>> iterator() {
        return Ensure.notNull(_underlying.iterator());
    }
}
