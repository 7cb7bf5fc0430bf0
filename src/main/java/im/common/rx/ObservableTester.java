/*
 * Records every event a source delivers as a text line for tests. subscribeTo attaches a tester
 * and keeps the subscription in a DeferredDisposer. waitFor blocks until a terminal event or
 * closeSubscription, then closes the subscription and returns the log; for example, values 1 and 2
 * followed by completion give "onNext: 1; onNext: 2; onCompleted".
 */
package im.common.rx;

import com.google.common.collect.ImmutableList;

import im.common.Disposable;
import im.common.Ensure;
import im.common.collections.IterableEx;
import im.common.threading.WaitFlag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class ObservableTester<T> implements Observer<T> {

    public static <T> ObservableTester<T> subscribeTo(Observable<T> source) {
        ObservableTester<T> observer = new ObservableTester<>();
        Disposable subscription = source.subscribe(observer);
        // The subscription is stored only after subscribe returns, and by then a synchronous
        // source may already have logged everything.
        observer._disposable.setTo(subscription);
        return observer;
    }

    private final DeferredDisposer _disposable = DeferredDisposer.create();

    private final List<String> _log = new ArrayList<>();

    private final WaitFlag _waitFlag = WaitFlag.create();

    public void closeSubscription() {
        _disposable.close();
        // Setting the flag releases waitFor even when no terminal event has arrived.
        _waitFlag.set();
    }

    public List<String> log() {
        // Returns a snapshot copy, whereas waitFor returns a read-only view that still shows
        // events logged later.
        return Ensure.notNull(ImmutableList.copyOf(_log));
    }

    public String logString() {
        return logString("; ");
    }

    public String logString(String delimiter) {
        return IterableEx.toString(log(), delimiter);
    }

    @Override
    public void onCompleted() {
        _log.add("onCompleted");
        _waitFlag.set();
    }

    @Override
    public void onError(@Nonnull Throwable value) {
        // Only the exception's simple class name is recorded, so tests can match it without
        // depending on its message.
        _log.add("onError: " + value.getClass().getSimpleName());
        _waitFlag.set();
    }

    @Override
    public void onNext(T value) {
        _log.add("onNext: " + value);
    }

    public List<String> waitFor() {
        _waitFlag.waitFor();
        _disposable.close();
        return Ensure.notNull(Collections.unmodifiableList(_log));
    }

    public String waitForString() {
        return waitForString("; ");
    }

    public String waitForString(String delimiter) {
        return IterableEx.toString(waitFor(), delimiter);
    }
}
