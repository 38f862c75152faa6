package com.amazon.device.iap.model;

/**
 * Stand-in for the Amazon IAP SDK's request id.
 */
public final class RequestId {
    private final String id;

    public RequestId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
