package com.callerio.blackpinklyricswallpapers;

/**
 * The download cache as the audio screens hold it; {@link AudioCacheService} serves it.
 */
public interface AudioCacheInterface {
}
