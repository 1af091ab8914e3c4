package com.MC.Br.un.in.ho;

import android.os.Binder;

/**
 * Returned from onBind, so a client in the same process can call the service directly.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
