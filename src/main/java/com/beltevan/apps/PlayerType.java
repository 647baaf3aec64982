package com.beltevan.apps;

/**
 * How tracks are played: STREAM plays each track from its source.
 */
public enum PlayerType {
    STREAM
}
