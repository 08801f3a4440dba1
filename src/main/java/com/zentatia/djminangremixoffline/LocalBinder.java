package com.zentatia.djminangremixoffline;

import android.os.Binder;

/**
 * Binder handed to clients in this process, giving them the service itself.
 */
public class LocalBinder<T> extends Binder {

    /**
     * Handed out in-process only, so clients call the service object directly.
     */
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
