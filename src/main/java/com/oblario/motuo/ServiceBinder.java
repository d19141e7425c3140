package com.oblario.motuo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/*
 * Binder returned by the app's services. It holds only a weak reference, so a bound client never
 * keeps a destroyed service alive; the reference may therefore be null.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
