package com.sylemex.shadow.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the stand-in for the native streaming library libShadowFramework (see the Shadow*Engine
 * classes beside this one). The library hands the app opaque handles for the objects it creates
 * (channels, engines, queues, decoders, players); the stand-in keeps its Java objects here under
 * such handles. A handle is never 0, because the app reads 0 as "not created".
 */
final class Handles {

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();

    private Handles() {
    }

    static long put(Object object) {
        long handle = NEXT.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    /**
     * The object behind a handle, or null for 0, a destroyed handle or one of another type.
     */
    static <T> T get(long handle, Class<T> type) {
        Object object = OBJECTS.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    static <T> T remove(long handle, Class<T> type) {
        T object = get(handle, type);
        if (object != null) {
            OBJECTS.remove(handle);
        }
        return object;
    }
}
