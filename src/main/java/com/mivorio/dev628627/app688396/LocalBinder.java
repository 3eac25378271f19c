/*
 * Holds only a weak reference, so the binder does not keep the service alive; get() returns null
 * once it has been collected.
 */
package com.mivorio.dev628627.app688396;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service used within the app: hands the service itself to the client.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }

    public T get() {
        return serviceReference.get();
    }
}
