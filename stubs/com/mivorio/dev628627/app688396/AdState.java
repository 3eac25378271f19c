package com.mivorio.dev628627.app688396;

/**
 * Stand-in for the ad network's interstitial setting: when the action behind an interstitial runs
 * (before it shows, after it shows, when it is closed, when it is dismissed).
 */
public class AdState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_CLOSED = 2;
    public static final int ON_DISMISSED = 3;
}
