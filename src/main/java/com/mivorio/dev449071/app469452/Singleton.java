package com.mivorio.dev449071.app469452;

// Singleton - get instance via InstanceHolder.INSTANCE
public final class Singleton {
    private Singleton() {}

    /**
     * The holder class is initialised only on first access, so INSTANCE is created lazily and
     * exactly once.
     */
    static final class InstanceHolder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
