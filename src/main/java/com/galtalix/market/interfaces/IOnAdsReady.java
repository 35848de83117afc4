package com.galtalix.market.interfaces;

/**
 * The game's answers that decide how AdsShelf shows itself.
 */
public interface IOnAdsReady {
    boolean isShelfOpenOnStart();

    boolean isShelfEnabled();

    boolean isShelfCanShow();

    boolean isNewsDialogCanShow();
}
