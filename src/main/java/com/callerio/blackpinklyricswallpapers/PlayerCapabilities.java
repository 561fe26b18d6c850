/*
 * Lets callers ask a player about a Capability; SEEK_TO is the only one defined.
 */
package com.callerio.blackpinklyricswallpapers;

/**
 * What a player can do with the source it has.
 */
public interface PlayerCapabilities {
    enum Capability { SEEK_TO }

    boolean supports(Capability capability);
}
