package com.amazon.ags.api;

import java.util.EnumSet;

/**
 * Stand-in for Amazon GameCircle's features (the sign-in service is not rebuilt).
 */
public enum AmazonGamesFeature {
    Achievements, Leaderboards;

    public static EnumSet<AmazonGamesFeature> all() {
        return EnumSet.allOf(AmazonGamesFeature.class);
    }
}
