package com.amazon.device.iap.internal.model;

import com.amazon.device.iap.model.UserData;

/**
 * Stand-in for the Amazon IAP SDK's UserData builder.
 */
public class UserDataBuilder {
    private String userId;
    private String marketplace;

    public UserDataBuilder setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public UserDataBuilder setMarketplace(String marketplace) {
        this.marketplace = marketplace;
        return this;
    }

    public UserData build() {
        return new UserData(userId, marketplace);
    }
}
