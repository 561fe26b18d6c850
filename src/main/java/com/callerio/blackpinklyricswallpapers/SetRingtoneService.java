/*
 * Runs on the IntentService worker thread, one request at a time. Each intent goes through copy,
 * then register, then RingtoneManager, and the first failure skips the remaining steps. Success
 * and failure both produce a local broadcast and a toast.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE is a
 * RingtoneManager type): copies it to the matching public folder, enters it in MediaStore and sets
 * it as the default. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE, and tells the user.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name starts with this prefix, so none can collide with another
     * component's keys.
     */
    private static final String PREFIX = "com.callerio.blackpinklyricswallpapers.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent carries no track, so there is nothing to copy or report.
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // An empty title still lets the ringtone_set and ringtone_not_set messages be formatted
        // when the item or its title is missing.
        String title = item != null && item.title != null ? item.title : "";
        try {
            // The order matters: the file must exist before MediaStore can index it, and only the
            // resulting content uri can become the default.
            File file = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, title, type));
            // The broadcast is local, so only receivers inside this app see it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
            tell(getString(R.string.ringtone_set, title));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            String message = getString(R.string.ringtone_not_set, title);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
            tell(message);
        }
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own folders, and every other value, including
        // TYPE_RINGTONE, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The target name is the uri's last path segment. Two items with the same file name
        // therefore write to the same file, and the later copy overwrites the earlier one.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
        // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
        // below fails with an IOException.
        target.getParentFile().mkdirs();
        InputStream source;
        if (item.isAsset()) {
            // Asset paths are resolved inside the optional folder: folder "songs" with uri "a.mp3"
            // opens "songs/a.mp3", while a null or empty folder opens "a.mp3".
            source = getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri);
        } else if (item.isWebLink()) {
            source = new URL(item.uri).openStream();
        } else {
            source = new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // Declaring source as a resource closes it even if opening the output file throws.
        try (InputStream in = source; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }

    /** Enters the file in MediaStore with the flag of its type, in place of an earlier entry of it. */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The copy replaces any earlier file at the same path, so its old row is deleted first;
        // otherwise every run would add another entry.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // guessContentTypeFromName returns null for an unrecognised extension, and the generic
        // audio type is used then.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true for the standard types; an unlisted type sets
        // none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            // This throw is caught in onHandleIntent, so the failure is broadcast and shown like
            // any other.
            throw new IllegalStateException("MediaStore did not take " + path);
        }
        return uri;
    }

    private void tell(final String text) {
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper to be
        // shown from the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
