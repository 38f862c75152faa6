/*
 * Receives an advertising id and its limit-ad-tracking flag once fetched.
 */
package com.meldelix.android;

public interface AdvertisingIdCallback {

	public void onResult(String adId, Boolean lat);
}
