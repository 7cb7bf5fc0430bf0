/*
 * Keeps a key-value map and publishes each addition as an Entry to a subject that all subscribers
 * attach to. Each add goes through a WorkQueueWithoutThread, so the map update and the matching
 * onNext run as one step, in the order the queue runs them.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.threading.WorkQueueWithoutThread;

import java.util.HashMap;
import java.util.Map;

public class ObservableMap<TKey, TValue> extends Observable<ObservableMap.Entry<TKey, TValue>> {

    public static class Entry<TKey, TValue> {
        public final TKey key;
        public final TValue value;

        public Entry(TKey key, TValue value) {
            this.key = key;
            this.value = value;
        }
    }

    public static <TKey, TValue> ObservableMap<TKey, TValue> create() {
        return new ObservableMap<>();
    }

    private final WorkQueueWithoutThread _serialize;
    private final ReplaySubject<Entry<TKey, TValue>> _subject;
    private final Map<TKey, TValue> _underlying;

    private ObservableMap() {
        _serialize = WorkQueueWithoutThread.create();
        _subject = ReplaySubject.create();
        _underlying = new HashMap<>();
    }

    public void add(final TKey key, final TValue value) {
        inOrder(new Actions.Action() {
            @Override
            public void run() {
                // Adding an existing key replaces the stored value but still publishes a second
                // Entry, so subscribers see every add, not just the current value.
                _underlying.put(key, value);
                _subject.onNext(new Entry<>(key, value));
            }
        });
    }

    private void inOrder(Actions.Action theAction) {
        _serialize.run(theAction);
    }

    @Override
    public Disposable subscribe(Observer<Entry<TKey, TValue>> observer) {
        return _subject.subscribe(observer);
    }

    /**
     * Projects each published Entry to its value, so a key that is added twice yields both values
     * in turn.
     */
    public Observable<TValue> values() {
        return select(new Functions.Func1<Entry<TKey, TValue>, TValue>() {
            @Override
            public TValue apply(Entry<TKey, TValue> input) {
                return input.value;
            }
        });
    }

}
