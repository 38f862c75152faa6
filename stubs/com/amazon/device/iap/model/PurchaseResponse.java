package com.amazon.device.iap.model;

/**
 * Stand-in for the Amazon IAP SDK's answer to a purchase request.
 */
public class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED;

        /**
         * Null, instead of an exception, for a name that isn't a status.
         */
        public static RequestStatus safeValueOf(String name) {
            for (RequestStatus status : values()) {
                if (status.name().equals(name)) {
                    return status;
                }
            }
            return null;
        }
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    /**
     * Unlike the SDK's constructor, this one accepts nulls, even a SUCCESSFUL status without
     * receipt or user data, where the SDK throws.
     */
    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
