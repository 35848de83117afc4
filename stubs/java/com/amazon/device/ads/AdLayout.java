package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for Amazon Mobile Ads' banner view (the ad service is not rebuilt): a plain grey view
 * of its AdSize in dp. loadAd records the request in the log and fetches nothing.
 */
public class AdLayout extends View {
    private final AdSize mSize;

    public AdLayout(Context context, AdSize size) {
        super(context);
        mSize = size;
        setBackgroundColor(0xFF808080);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(mSize.mWidth * density), Math.round(mSize.mHeight * density));
    }

    public boolean loadAd(AdTargetingOptions options) {
        Log.i("AdLayout", "loadAd " + mSize + " geoLocation=" + options.mGeoLocation);
        return true;
    }
}
