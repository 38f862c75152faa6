package com.amazon.device.iap.internal.b;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;

import java.util.function.Consumer;

/**
 * Stand-in for the Amazon IAP SDK's request context: it keeps the request's id and hands the
 * response on to the listener.
 */
public class e_2 {
    private final RequestId requestId;
    private final Consumer<PurchaseResponse> listener;

    public e_2(RequestId requestId, Consumer<PurchaseResponse> listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    public RequestId c() {
        return requestId;
    }

    /**
     * The side that answers the request.
     */
    public e_2 d() {
        return this;
    }

    public void a(PurchaseResponse response) {
        listener.accept(response);
    }

    /**
     * Ends the request without a response.
     */
    public void b() {
    }
}
