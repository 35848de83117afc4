package com.galtalix.cocos2d;

/**
 * The engine settings that a game hands to Cocos2dxActivity.
 */
public class Config {
    public boolean useMultitouch;

    public Config(boolean useMultitouch) {
        this.useMultitouch = useMultitouch;
    }
}
