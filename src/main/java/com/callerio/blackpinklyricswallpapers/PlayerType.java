/*
 * Has a single constant, so a switch on it has one case.
 */
package com.callerio.blackpinklyricswallpapers;

/**
 * How podcast episodes are played; streaming is the only way the app offers.
 */
public enum PlayerType {
    STREAM
}
