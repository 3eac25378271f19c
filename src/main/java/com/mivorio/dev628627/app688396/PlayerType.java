/*
 * STREAM is the only way of playing offered.
 */
package com.mivorio.dev628627.app688396;

/**
 * How the audio screens play their tracks (the "player_type" setting).
 */
public enum PlayerType {
    STREAM
}
