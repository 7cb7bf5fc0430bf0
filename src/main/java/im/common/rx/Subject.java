/*
 * Combines Observable and Observer, so values pushed in through the Observer side are fanned out
 * to every current subscriber. SubjectSimple keeps its subscriptions in a map keyed by
 * Subscription tokens, and one lock guards that map, the terminal flag and all deliveries. The
 * first onCompleted or onError sets the terminal flag, and later notifications of any kind are
 * then dropped.
 */
package im.common.rx;

import im.common.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class Subject<T> extends Observable<T> implements Observer<T>
{
	protected static class SubjectSimple<T> extends Subject<T>
	{
		private static class Subscription extends Disposables.Once
		{
			private @Nullable SubjectSimple<?> _parent;

			public Subscription(SubjectSimple<?> parent)
			{
				_parent = parent;
			}

			@Override
			public void closeOnce()
			{
				SubjectSimple<?> parent = _parent;
				if (parent != null)
				{
					// Clearing the parent first makes any later close skip the removal.
					_parent = null;
					parent.removeSubscription(this);
				}
			}
		}

		protected final Object _lockObject = new Object();
		protected final Map<Subscription, Observer<T>> _subscriptions = new HashMap<Subscription, Observer<T>>();
		private boolean _terminal;

		@Override
		public void onCompleted()
		{
			synchronized (_lockObject)
			{
				if (_terminal) return;
				_terminal = true;
				// Iterating over a copy lets an observer close its own subscription during the
				// callback, and because the lock is reentrant, removeSubscription on the same
				// thread does not block.
				for (Observer<T> observer : new ArrayList<Observer<T>>(_subscriptions.values()))
				{
					observer.onCompleted();
				}
			}
		}

		@Override
		public void onError(Throwable value)
		{
			synchronized (_lockObject)
			{
				if (_terminal) return;
				_terminal = true;
				for (Observer<T> observer : new ArrayList<Observer<T>>(_subscriptions.values()))
				{
					observer.onError(value);
				}
			}
		}

		@Override
		public void onNext(T value)
		{
			synchronized (_lockObject)
			{
				if (_terminal) return;
				for (Observer<T> observer : new ArrayList<Observer<T>>(_subscriptions.values()))
				{
					observer.onNext(value);
				}
			}
		}

		protected void onSubscribe(Observer<T> observer)
		{
		}

		protected void onUnsubscribe(Observer<T> observer)
		{
		}

		private void removeSubscription(Subscription disposer)
		{
			synchronized (_lockObject)
			{
				Observer<T> observer = _subscriptions.remove(disposer);
				if (observer != null) onUnsubscribe(observer);
			}
		}

		@Override
		public Disposable subscribe(Observer<T> observer)
		{
			Subscription subscription = new Subscription(this);
			synchronized (_lockObject)
			{
				// Registration and onSubscribe run under the same lock, so no notification can
				// slip in between them. After termination an observer is still added, but this
				// class sends it nothing.
				_subscriptions.put(subscription, observer);
				onSubscribe(observer);
			}
			return subscription;
		}
	}

	public static <T> Subject<T> create()
	{
		return new SubjectSimple<T>();
	}
}
