package com.amazon.device.iap.internal.c;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Amazon IAP SDK's request registry: knows the ids of the requests that were made.
 */
public final class b {
    private static final b INSTANCE = new b();

    private final Set<String> requestIds = new HashSet<>();

    public static b a() {
        return INSTANCE;
    }

    public synchronized void add(String requestId) {
        requestIds.add(requestId);
    }

    public synchronized boolean a(String requestId) {
        return requestIds.contains(requestId);
    }
}
