package com.amazon.device.iap.model;

/**
 * Stand-in for the Amazon IAP SDK's product types.
 */
public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
