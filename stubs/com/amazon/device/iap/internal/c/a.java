package com.amazon.device.iap.internal.c;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Amazon IAP SDK's pending-receipt store: keeps each consumable receipt, by
 * receipt id, until it is fulfilled.
 */
public final class a {
    private static final a INSTANCE = new a();

    private final Map<String, String> receipts = new HashMap<>();

    public static a a() {
        return INSTANCE;
    }

    public synchronized void a(String requestId, String userId, String receiptId, String receipt) {
        receipts.put(receiptId, receipt);
    }

    public synchronized String get(String receiptId) {
        return receipts.get(receiptId);
    }
}
