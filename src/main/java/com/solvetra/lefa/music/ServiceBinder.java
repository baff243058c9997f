package com.solvetra.lefa.music;

import android.os.Binder;

/**
 * What a bound client gets from AudioCacheService.onBind: the service itself, which it uses
 * through CacheServiceApi.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the object itself, so this works only for clients in the same process.
     */
    public T getService() {
        return service;
    }
}
