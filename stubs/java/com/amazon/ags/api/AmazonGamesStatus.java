package com.amazon.ags.api;

/**
 * Stand-in for Amazon GameCircle's status (the sign-in service is not rebuilt).
 */
public enum AmazonGamesStatus {
    CANNOT_INITIALIZE
}
