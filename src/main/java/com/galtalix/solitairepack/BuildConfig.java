package com.galtalix.solitairepack;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
