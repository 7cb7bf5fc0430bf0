/*
 * Implements a small push-based stream in which a subscriber passes an Observer to subscribe,
 * receives zero or more onNext calls followed by at most one onCompleted or onError, and gets back
 * a Disposable to stop delivery. Static factories build sources from nothing, an error, an
 * iterable, a background function or a state loop. Each operator returns a new anonymous
 * Observable whose subscribe attaches an intermediate observer to Observable.this, so events
 * travel from the source through every wrapper to the final observer, and every subscription
 * builds its own chain. Scheduler values choose between running work inline (isImmediate) and
 * handing it to schedule. The blocking helpers each, single, first and toList subscribe and then
 * hold the calling thread on a flag or future until a terminal event arrives.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.Ensure;
import im.common.Errors;
import im.common.Lazy;
import im.common.Predicate;
import im.common.ProgramError;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.collections.ArrayEx;
import im.common.collections.LinqList;
import im.common.collections.ListEx;
import im.common.functions.Actions.Action;
import im.common.functions.Actions.Action1;
import im.common.functions.Functions;
import im.common.functions.Functions.Func1;
import im.common.threading.CancelFlag;
import im.common.threading.FutureValue;
import im.common.threading.WaitFlag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import static im.common.functions.Functions.call;

/**
 * Similar to RxJava observable, but much smaller.
 */
public abstract class Observable<T> {

    // statics

    private static class EmptyObservable<E> extends Observable<E> {
        @Override
        public Disposable subscribe(Observer<E> observer) {
            // Completion is delivered inside subscribe, so it has already happened when the
            // Disposable is returned and there is nothing left to cancel.
            observer.onCompleted();
            return Disposable.empty;
        }
    }

    /**
     * Forwards only the values that pass the predicate. Constructing an instance subscribes it to
     * the source, and _isCompleted makes sure at most one terminal event reaches the output and
     * that later values are dropped.
     */
    private static class Filterer<T> implements Disposable, Observer<T> {
        private boolean _isCompleted;
        private final Observer<T> _output;
        private final Predicate<T> _predicate;
        private final Disposable _subscription;

        public Filterer(Predicate<T> predicate, Observable<T> source, Observer<T> output) {
            _predicate = predicate;
            _output = output;
            // The predicate and the output are assigned before this call because a synchronous
            // source can call onNext before the constructor returns. _subscription is only
            // available once subscribe has returned.
            _subscription = source.subscribe(this);
        }

        @Override
        public void close() {
            _subscription.close();
        }

        @Override
        public void onCompleted() {
            // Repeated terminal events from the source are ignored, so the output completes at
            // most once.
            if (_isCompleted) return;
            _isCompleted = true;
            _output.onCompleted();
        }

        @Override
        public void onError(Throwable value) {
            if (_isCompleted) return;
            _isCompleted = true;
            _output.onError(value);
        }

        @Override
        public void onNext(T value) {
            if (_isCompleted) return;
            try {
                if (_predicate.apply(value))
                    _output.onNext(value);
            } catch (Exception theException) {
                // An exception from the predicate, or from the output's own onNext, ends the
                // stream as an error. Later values and terminal events are then ignored.
                onError(theException);
            }
        }
    }

    /**
     * Adapts up to three nullable callbacks to Observer. A missing onNext or completion handler
     * means those events are ignored, while a missing error handler sends the error to
     * Errors.handle.
     */
    private static class FunctionObserver<T> implements Observer<T> {
        @Nullable private final Action _completionHandler;
        @Nullable private final Action1<Throwable> _errorHandler;
        @Nullable private final Action1<T> _onNextHandler;

        public FunctionObserver(
                @Nullable Action1<T> onNextHandler,
                @Nullable Action1<Throwable> errorHandler,
                @Nullable Action completionHandler)
        {
            _onNextHandler = onNextHandler;
            _errorHandler = errorHandler;
            _completionHandler = completionHandler;
        }

        @Override
        public void onCompleted() {
            Action handler = _completionHandler;
            if (handler != null)
                handler.run();
        }

        @Override
        public void onError(Throwable value) {
            Action1<Throwable> handler = _errorHandler;
            if (handler != null)
                handler.run(value);
            else
                Errors.handle(value);
        }

        @Override
        public void onNext(T value) {
            Action1<T> handler = _onNextHandler;
            if (handler != null)
                handler.run(value);
        }
    }

    /**
     * Emits resultSelector(state) for as long as condition(state) holds, moving on with state =
     * iterate(state), and completes when condition returns false. For example, start 0, condition
     * s < 3, iterate s + 1 and selector s * 10 give onNext 0, 10, 20 and then onCompleted. The
     * cancel flag is checked between steps.
     */
    private static class Generator<TState, TResult> {

        private final CancelFlag cancelFlag;
        private final Func1<TState, Boolean> condition;
        private final Func1<TState, TState> iterate;
        private final Observer<TResult> observer;
        private final Func1<TState, TResult> resultSelector;
        private final Scheduler scheduler;

        public Generator(
                Observer<TResult> observer,
                Func1<TState, Boolean> condition,
                Func1<TState, TState> iterate,
                Func1<TState, TResult> resultSelector,
                Scheduler scheduler,
                CancelFlag cancelFlag)
        {
            this.observer = observer;
            this.condition = condition;
            this.iterate = iterate;
            this.resultSelector = resultSelector;
            this.scheduler = scheduler;
            this.cancelFlag = cancelFlag;
        }

        /**
         * Runs one step of the scheduled path, and each later step is a separate scheduled action.
         * The flag is checked first so a step queued before cancellation does nothing.
         */
        final void next(TState state) {
            if (cancelFlag.isSet()) return;

            if (!call(condition, state)) {
                observer.onCompleted();
            } else {
                observer.onNext(call(resultSelector, state));
                TState nextState = call(iterate, state);
                // Checked again after iterate so that a cancellation raised during onNext or
                // iterate schedules no further work.
                if (cancelFlag.isSet()) return;
                scheduleNext(nextState);
            }
        }

        /**
         * Each scheduled action captures its own state value, so steps do not share a mutable
         * variable.
         */
        private void scheduleNext(final TState state) {
            scheduler.schedule(
                    new Action() {
                        @Override
                        public void run() {
                            next(state);
                        }
                    });
        }

        public void start(TState initialState) {
            // With an immediate scheduler the whole sequence runs inside start, and therefore
            // inside subscribe, on the caller's thread.
            if (scheduler.isImmediate) {
                TState state = initialState;
                while (call(condition, state)) {
                    if (cancelFlag.isSet()) return;
                    observer.onNext(call(resultSelector, state));
                    if (cancelFlag.isSet()) return;
                    state = call(iterate, state);
                }
                // This line is reached only when the condition turns false. A cancelled loop
                // returns without any terminal event.
                observer.onCompleted();
            } else {
                scheduleNext(initialState);
            }
        }
    }

    /**
     * Works like Filterer but maps each value through the function. Subscription also starts in
     * the constructor, so the function and output are set first.
     */
    private static class Selector<TIn, TOut> implements Disposable, Observer<TIn> {
        private boolean _isCompleted = false;
        private final Observer<TOut> _output;
        private final Disposable _subscription;
        private final Func1<TIn, TOut> _theFunction;

        public Selector(Func1<TIn, TOut> theFunction, Observable<TIn> source, Observer<TOut> output) {
            _theFunction = theFunction;
            _output = output;
            _subscription = source.subscribe(this);
        }

        @Override
        public void close() {
            _subscription.close();
        }

        @Override
        public void onCompleted() {
            if (_isCompleted) return;
            _isCompleted = true;
            _output.onCompleted();
        }

        @Override
        public void onError(Throwable value) {
            if (_isCompleted) return;
            _isCompleted = true;
            _output.onError(value);
        }

        @Override
        public void onNext(TIn value) {
            if (_isCompleted) return;
            try {
                // A throw from the function or from the downstream onNext is turned into onError,
                // which then shuts off all further events.
                _output.onNext(_theFunction.apply(value));
            } catch (Exception theException) {
                onError(Ensure.notNull(theException));
            }
        }
    }

    /**
     * The instance holds no state, so this one raw-typed instance is handed out for every element
     * type by empty().
     */
    private static final EmptyObservable _empty = new EmptyObservable();

    // statics: methods

    public static <T> Observable<T> empty() {
        return _empty;
    }

    public static <T> Observable<T> error(final Throwable error) {
        return new ErrorObservable<>(error);
    }

    public static <T> Observable<T> fromArray(T... items) {
        return fromIterable(ArrayEx.toIterable(items));
    }

    /**
     * The entire iterable is pushed synchronously during subscribe, so the returned
     * Disposable.empty cannot interrupt it.
     */
    public static <T> Observable<T> fromIterable(final Iterable<T> iterable) {
        return new Observable<T>() {
            @Override
            public Disposable subscribe(Observer<T> observer) {
                fromIterableRun(iterable, observer, CancelFlag.dummy);
                return Disposable.empty;
            }
        };
    }

    /**
     * The iteration runs as a single scheduled action, and the returned Disposable sets a flag
     * that the loop checks before each item.
     */
    public static <T> Observable<T> fromIterable(final Iterable<T> iterable, final Scheduler scheduler) {
        return new Observable<T>() {
            @Override
            public Disposable subscribe(final Observer<T> observer) {
                final CancelFlag cancelFlag = CancelFlag.create();
                scheduler.schedule(new Action() {
                    @Override
                    public void run() {
                        fromIterableRun(iterable, observer, cancelFlag);
                    }
                });
                return Disposables.cancel(cancelFlag);
            }
        };
    }

    /**
     * An exception from the iterator or from the observer's onNext is delivered as onError.
     * Cancellation returns with no terminal event.
     */
    static <T> void fromIterableRun(Iterable<T> iterable, final Observer<T> observer, CancelFlag cancelFlag) {
        try {
            for (T item : iterable) {
                if (cancelFlag.isSet()) return;
                observer.onNext(Ensure.notNull(item));
            }
            observer.onCompleted();
        } catch (Throwable ex) {
            observer.onError(ex);
        }
    }

    /**
     * Supports disposal, but not cancellation.
     */
    public static <T> Observable<T> fromSync(final Functions.Func<T> function) {
        // The function is started on the thread pool as soon as fromSync is called, not on
        // subscribe, and it runs once however many subscribers attach. Its result or error is
        // pushed into the returned subject.
        final AsyncSubject<T> output = AsyncSubject.create();
        ThreadPool.run(new Runnable() {
            @Override
            public void run() {
                try {
                    output.onNext(Ensure.notNull(function.run()));
                    output.onCompleted();
                } catch (Throwable error) {
                    output.onError(error);
                }
            }
        });
        return output;
    }

    public static <TState, TResult> Observable<TResult> generate(
            TState initialState,
            Func1<TState, Boolean> condition,
            Func1<TState, TState> iterate,
            Func1<TState, TResult> resultSelector)
    {
        // With the immediate scheduler, the whole sequence has been emitted by the time subscribe
        // returns.
        return generate(initialState, condition, iterate, resultSelector, Scheduler.immediate);
    }

    public static <TState, TResult> Observable<TResult> generate(
            final TState initialState,
            final Func1<TState, Boolean> condition,
            final Func1<TState, TState> iterate,
            final Func1<TState, TResult> resultSelector,
            final Scheduler scheduler)
    {
        return new Observable<TResult>() {
            @Override
            public Disposable subscribe(Observer<TResult> observer) {
                // A new flag and Generator are made for each subscriber, so separate subscriptions
                // never share state or cancel each other.
                CancelFlag cancelFlag = CancelFlag.create();
                Generator<TState, TResult> generator = new Generator<>(
                        observer,
                        condition,
                        iterate,
                        resultSelector,
                        scheduler,
                        cancelFlag
                );
                generator.start(initialState);
                return Disposables.cancel(cancelFlag);
            }
        };
    }

    // non-statics: methods

    public void each(final Action1<T> action) {
        // Holds the terminal error so that it can be rethrown on the waiting thread after the flag
        // is released.
        final AtomicReference<Throwable> throwableHolder = new AtomicReference<>();
        final WaitFlag flag = WaitFlag.create();
        subscribe(new ObserverBase<T>() {
            @Override
            public void onCompleted() {
                flag.set();
            }

            @Override
            public void onError(Throwable error) {
                throwableHolder.set(error);
                flag.set();
            }

            @Override
            public void onNext(T value) {
                action.run(value);
            }
        });

        // Waits with no timeout, so a source that never terminates blocks the caller indefinitely.
        // The action runs on whatever thread delivers the values.
        flag.waitForever();

        Throwable throwable = throwableHolder.get();
        if (throwable != null)
            throw ProgramError.insteadOf(throwable);
    }

    public T first() {
        // take(1) completes the stream right after the first value, so the blocking collection
        // behind toIterable can return without waiting for the rest of the source.
        return take(1).toIterable().first();
    }

    public ObservableNotification<T> materialize() {
        return new ObservableNotification<T>() {
            @Override
            public Disposable subscribe(Observer<Notification<T>> observer) {
                // Each subscription wraps the downstream observer in a Materializer and attaches
                // it to this observable, so events reach subscribers as Notification values.
                return Observable.this.subscribe(new Materializer(observer));
            }
        };
    }

    /**
     * Converts events to notifications and queues them. Each arrival schedules a drain that
     * delivers everything queued while holding the queue lock, so deliveries stay serialized and
     * in arrival order.
     */
    public Observable<T> observeOn(final Scheduler scheduler) {
        if (scheduler.isImmediate)
            return this;
        else
            return new Observable<T>() {
                @Override
                public Disposable subscribe(final Observer<T> observer) {
                    return Observable.this.materialize().subscribe(new ObserverBase<Notification<T>>() {

                        private final Queue<Notification<T>> queue = new ArrayDeque<>();

                        @Override
                        public void onNext(Notification<T> notification) {
                            synchronized (queue) {
                                queue.add(notification);
                            }
                            scheduler.schedule(new Action() {
                                @Override
                                public void run() {
                                    synchronized(queue) {
                                        while (true) {
                                            Notification<T> notification = queue.poll();
                                            // If an earlier drain has already delivered this
                                            // action's notification, the queue is empty and the
                                            // action simply returns. For example, when A and B are
                                            // queued before the first drain runs, that drain
                                            // delivers both and the second finds nothing.
                                            if (notification == null) return;
                                            notification.accept(observer);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            };
    }

    public <TOut> Observable<TOut> select(final Func1<T, TOut> theFunction) {
        return new Observable<TOut>() {
            @Override
            public Disposable subscribe(Observer<TOut> observer) {
                // Building the Selector subscribes it to this observable. The raw type skips the
                // generic check, and the Selector itself is the returned Disposable.
                return new Selector(theFunction, Observable.this, observer);
            }
        };
    }

    /**
     * Blocks until the source produces exactly one value and completes. Zero values, more than one
     * value, or an error is thrown as a ProgramError that carries only the error's toString text.
     */
    public T single() {
        final FutureValue<ValueResult<T>> result = FutureValue.create();
        subscribe(
                new Observer<T>() {
                    private boolean _hasResult = false;
                    @Nullable private T _result = null;

                    @Override
                    public void onCompleted() {
                        if (_hasResult)
                            result.set(
                                    ValueResult.success(
                                            Ensure.notNull(_result)));
                        else
                            result.set(
                                    ValueResult.<T>failure("got no value"));
                    }

                    @Override
                    public void onError(Throwable value) {
                        result.set(
                                ValueResult.<T>failure(
                                        Ensure.notNull(
                                                value.toString())));
                    }

                    @Override
                    public void onNext(T value) {
                        // The failure is recorded as soon as a second value arrives rather than
                        // when the source completes.
                        if (_hasResult)
                            result.set(ValueResult.<T>failure("got more than one value"));
                        _hasResult = true;
                        _result = value;
                    }
                }
        );
        ValueResult<T> check = result.get();
        if (check.failed())
            throw ProgramError.withMessage(check.errorMessage());
        else
            return Ensure.notNull(check.value());
    }

    /**
     * Without an error handler, errors go to Errors.handle, and completion is ignored.
     */
    public Disposable subscribe(Action1<T> onNext) {
        return subscribe(new FunctionObserver<T>(onNext, null, null));
    }

    public Disposable subscribe(Action1<T> onNext, Action1<Throwable> onError) {
        return subscribe(new FunctionObserver<T>(onNext, onError, null));
    }

    public Disposable subscribe(
            Action1<T> onNext,
            Action1<Throwable> onError,
            Action onCompleted)
    {
        return subscribe(new FunctionObserver<T>(onNext, onError, onCompleted));
    }

    /**
     * Implementations deliver events to the observer and return a Disposable that stops further
     * delivery.
     */
    public abstract Disposable subscribe(Observer<T> observer);

    /**
     * Defers the real subscribe to a scheduled action, so this subscribe returns a
     * DeferredDisposer at once. That disposer is pointed at the real subscription later, and
     * closing it schedules the close on the same scheduler.
     */
    public Observable<T> subscribeOn(final Scheduler scheduler) {
        if (scheduler.isImmediate)
            return this;
        else
            return new Observable<T>() {
                @Override
                public Disposable subscribe(final Observer<T> observer) {
                    final DeferredDisposer disposer = DeferredDisposer.create();
                    scheduler.schedule(new Action() {
                        @Override
                        public void run() {
                            try {
                                final Disposable subscription = Observable.this.subscribe(observer);
                                disposer.setTo(
                                        new Disposable() {
                                            @Override
                                            public void close() {
                                                scheduler.schedule(new Action() {
                                                    @Override
                                                    public void run() {
                                                        subscription.close();
                                                    }
                                                });
                                            }
                                        }
                                );
                            } catch (Throwable ex) {
                                // If the upstream subscribe throws, the exception reaches the
                                // observer as an error instead of being lost on the scheduler's
                                // thread.
                                observer.onError(ex);
                            }
                        }
                    });
                    return disposer;
                }
            };
    }

    public Observable<T> take(final int count) {
        return new Observable<T>() {
            @Override
            public Disposable subscribe(final Observer<T> observer) {
                // A count of zero or less completes immediately without subscribing upstream at
                // all.
                if (count <= 0) {
                    observer.onCompleted();
                    return Disposable.empty;
                } else
                    return Observable.this.subscribe(
                            new ObserverBase<T>() {
                                int remaining = count;

                                @Override
                                public void onCompleted() {
                                    if (remaining > 0) {
                                        observer.onCompleted();
                                    }
                                }

                                @Override
                                public void onError(Throwable error) {
                                    if (remaining > 0) {
                                        observer.onError(error);
                                    }
                                }

                                @Override
                                public void onNext(T value) {
                                    // remaining counts down to zero, and from then on every
                                    // upstream event is dropped, so the downstream sees exactly
                                    // one completion. With count 2 and upstream a, b, c,
                                    // completed, it sees a, b, completed.
                                    if (remaining > 0) {
                                        observer.onNext(value);
                                        if (--remaining == 0) {
                                            observer.onCompleted();
                                        }
                                    }
                                }
                            }
                    );
            }
        };
    }

    /**
     * Nothing is subscribed until the wrapped list is first needed. At that point the Lazy calls
     * toListAll, which blocks until the stream ends.
     */
    public LinqList<T> toIterable() {
        return LinqList.wrapping(
                new Lazy<List<T>>() {
                    @Override
                    protected List<T> create() {
                        return toListAll();
                    }
                }
        );
    }

    public List<T> toList() {
        return ListEx.toList(toIterable());
    }

    private List<T> toListAll() {
        // This function, which exhausts the observable, is used in concrete implementation of Iterable, which must
        // eventually return a value when it's asked for it the first time, and there's no way for the method that does
        // the asking to progressively do work that exhausts parts of its queue.

        final FutureValue<List<T>> result = FutureValue.create();
        final AtomicReference<Throwable> throwableHolder = new AtomicReference<>();
        final Disposable subscription = subscribe(
                new Observer<T>() {
                    private final List<T> items = new ArrayList<>();

                    @Override
                    public void onCompleted() {
                        // setFirstTime lets only the first terminal event decide the result. On
                        // error the items collected so far are stored and the error is rethrown
                        // afterwards.
                        result.setFirstTime(items);
                    }

                    @Override
                    public void onError(Throwable value) {
                        throwableHolder.set(value);
                        onCompleted();
                    }

                    @Override
                    public void onNext(T value) {
                        items.add(value);
                    }
                }
        );
        List<T> answer = result.get();
        // The subscription is closed only after the result is available. Any stored error is then
        // rethrown as a ProgramError in place of returning the list.
        subscription.close();
        Throwable throwable = throwableHolder.get();
        if (throwable != null)
            throw ProgramError.insteadOf(throwable);
        return answer;
    }

    public Observable<T> where(final Predicate<T> predicate) {
        return new Observable<T>() {
            @Override
            public Disposable subscribe(Observer<T> observer) {
                // Each subscriber gets its own Filterer, which subscribes to this observable as it
                // is built.
                return new Filterer<>(predicate, Observable.this, observer);
            }
        };
    }
}
