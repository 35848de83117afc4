package com.amazon.device.ads;

/**
 * Stand-in for Amazon Mobile Ads' targeting options (the ad service is not rebuilt): it only
 * remembers whether geo-targeting was asked for.
 */
public class AdTargetingOptions {
    boolean mGeoLocation;

    public AdTargetingOptions enableGeoLocation(boolean enable) {
        mGeoLocation = enable;
        return this;
    }
}
