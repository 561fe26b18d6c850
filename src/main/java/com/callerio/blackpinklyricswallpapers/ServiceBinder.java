/*
 * A Binder that carries a weak reference to its service, which a bound client can read from the
 * same package.
 */
package com.callerio.blackpinklyricswallpapers;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so it may give back null once
 * the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Only a weak reference is held, so the binder does not keep the service reachable.
        serviceRef = new WeakReference<T>(service);
    }
}
