/*
 * Extends MediaPlayer with one open step that picks the data source for an AudioItem, and answers
 * capability queries for AudioService. open records whether the track is live, so supports can
 * refuse seeking later. Assets are opened from the playlist's folder; any other uri first looks
 * for a downloaded copy in the cache map registered as audio_cache.dat.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/**
 * The MediaPlayer of AudioService, opened on a track: an asset of the playlist's folder, a local
 * file or a URL, which it streams. A live stream cannot seek.
 */
class AudioPlayer extends MediaPlayer implements PlayerCapabilities {
    private boolean live;

    void open(Context context, AudioItem item, String folder) throws IOException {
        live = item.type.isLiveStream();
        if (item.isAsset()) {
            // A null or empty folder means the uri is a path from the assets root; otherwise
            // folder "music" and uri "a.mp3" give "music/a.mp3".
            String path = folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri;
            try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
                // From API 24 the descriptor overload reads the asset's offset and length itself;
                // before that they are passed by hand, because the asset sits at an offset inside
                // the APK.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setDataSource(fd);
                } else {
                    setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
        } else {
            // A downloaded copy in the screens' cache plays instead of the network one.
            AudioCacheMap cache = AudioCacheService.getRegisteredMap("audio_cache.dat");
            String path = cache != null && cache.isFileCached(item.uri) ? cache.getDownloadedFilePath(item.uri) : "";
            // The cached path is used only when it is non-empty and the file still exists;
            // otherwise the uri itself, a local path or a URL, is the source.
            setDataSource(path.length() > 0 && new File(path).exists() ? path : item.uri);
        }
    }

    @Override
    public boolean supports(Capability capability) {
        // Every capability is supported except seeking on a live stream.
        return capability != Capability.SEEK_TO || !live;
    }
}
