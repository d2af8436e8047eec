package com.mivorio.dev710560.app882923;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client; it reaches the service through {@link #serviceRef}, which
 * yields null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
