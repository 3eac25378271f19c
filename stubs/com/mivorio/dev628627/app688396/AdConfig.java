package com.mivorio.dev628627.app688396;

/**
 * Stand-in for the ad network's configuration: where a banner goes.
 */
public class AdConfig {
    public enum AdPlacement { CONTENT }
}
