package com.mivorio.dev449071.app469452;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive. get() returns null
     * once the service is gone.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
