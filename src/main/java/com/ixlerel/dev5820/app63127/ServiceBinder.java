package com.ixlerel.dev5820.app63127;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client a weak reference to the local service that made it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive. get() may return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
