package com.amazon.ags.api;

/**
 * Stand-in for Amazon GameCircle's callback (the sign-in service is not rebuilt).
 */
public interface AmazonGamesCallback {
    void onServiceReady(AmazonGamesClient amazonGamesClient);

    void onServiceNotReady(AmazonGamesStatus status);
}
