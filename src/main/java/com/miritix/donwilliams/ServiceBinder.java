package com.miritix.donwilliams;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client. It holds only a weak reference, so a client can be left with
 * a null service once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
