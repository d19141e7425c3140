/*
 * Wraps a service in a weak reference, so a bound client reads it with serviceRef.get(), which may
 * return null once the service is collected.
 */
package com.oblario.motuo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services. Bound screens take the service out of serviceRef;
 * the weak reference keeps a screen from holding a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
