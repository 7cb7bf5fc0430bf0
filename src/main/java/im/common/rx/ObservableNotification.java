/*
 * A stream of Notification values that can be turned back into ordinary events.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.functions.Actions;

public abstract class ObservableNotification<T> extends Observable<Notification<T>> {
    public Observable<T> dematerialize() {
        return new Observable<T>() {
            @Override
            public Disposable subscribe(final Observer<T> observer) {
                // Each notification is replayed onto the downstream observer through accept, so
                // terminal events travel inside the notifications. An error raised by this stream
                // itself reaches Errors.handle through the one-argument subscribe.
                return ObservableNotification.this.subscribe(
                        new Actions.Action1<Notification<T>>() {
                            @Override
                            public void run(Notification<T> notification) {
                                notification.accept(observer);
                            }
                        }
                );
            }
        };
    }
}
