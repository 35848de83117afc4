package com.amazon.device.ads;

/**
 * Stand-in for Amazon Mobile Ads' banner sizes (the ad service is not rebuilt): a width and a
 * height in dp.
 */
public class AdSize {
    public static final AdSize SIZE_600x90 = new AdSize(600, 90);
    public static final AdSize SIZE_320x50 = new AdSize(320, 50);

    final int mWidth;
    final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
