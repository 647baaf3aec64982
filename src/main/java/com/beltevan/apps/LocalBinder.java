package com.beltevan.apps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service bound in this process. It holds the service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> reference;

    public LocalBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
