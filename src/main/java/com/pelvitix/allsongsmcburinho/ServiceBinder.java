/*
 * Lets a client in the same process cast the binder back and call getService, as the test's bind
 * does.
 */
package com.pelvitix.allsongsmcburinho;

import android.os.Binder;

/**
 * Returned by onBind: hands the bound service back to the client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
