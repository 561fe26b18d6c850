/*
 * Each request intent carries FROM_URI, TO_PATH and a TIMESTAMP. onHandleIntent handles the
 * requests one by one on the IntentService worker, while onStartCommand records cancels into
 * cancelTimes on the main thread before the cancel intent is queued. The copy loop checks
 * cancelTimes before every read, so a cancel stops the running transfer at the next buffer.
 * Results go out as local broadcasts named DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time: into a partial file first, which
 * becomes TO_PATH once complete. Every broadcast carries the request's extras. CANCEL is handled in
 * onStartCommand on the main thread, so it reaches the running download and queued ones.
 */
public class FileDownloader extends IntentService {
    /**
     * Appended to TO_PATH to name the partial file; the field is package-visible, so other classes
     * here can build the same name.
     */
    static final String PARTIAL_SUFFIX = ".part";
    /**
     * Prefix of every extra key; the broadcasts reuse the request's extras under the same keys.
     */
    private static final String EXTRA = "com.callerio.blackpinklyricswallpapers.extra.";
    private static final String BROADCAST = "com.callerio.blackpinklyricswallpapers.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.callerio.blackpinklyricswallpapers.FileDownloader.action.CANCEL";

    /**
     * Time of the last cancel of each URI; requests made before it are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are recorded here because the worker may be busy with the current download. The
        // queued cancel intent is later dropped by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA + "FROM_URI");
            if (from != null) {
                // The cancel's own TIMESTAMP, or now if it has none, becomes the cut-off. For
                // example, after a cancel at 1000, a request stamped 900 is cancelled and one
                // stamped 1100 runs.
                cancelTimes.put(from, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // super.onStartCommand still queues cancel intents for the worker; they are ignored here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(to);
        // Checked before any network work, so a request cancelled while it waited in the queue
        // ends with CANCELLED without connecting.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        // Without OVERWRITE, an existing target counts as done, so a repeat request makes no
        // network call.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        File part = new File(to + PARTIAL_SUFFIX);
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 is accepted. Any other status becomes an IOException and so an ERROR
            // broadcast through the catch below.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The content type is compared without its parameters and in lower case; for example,
            // "Text/HTML; charset=UTF-8" is checked as "text/html".
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the length is unknown; PROGRESS then reports a
            // TOTAL_BYTES of 0 through Math.max.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                long done = 0, lastProgress = 0;
                int count;
                // The cancel check comes before each read, so the loop stops without reading
                // further once cancelled. A read returning 0 or -1 ends it with cancelled still
                // false.
                while (!(cancelled = isCancelled(intent)) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // PROGRESS is limited to one broadcast per 500 ms of uptime. lastProgress
                    // starts at 0, so the first chunk reports at once.
                    if (SystemClock.uptimeMillis() - lastProgress > 500) {
                        lastProgress = SystemClock.uptimeMillis();
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0));
                        broadcast(intent, "PROGRESS", progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled transfer leaves no partial file and leaves the existing target as it
            // was.
            if (cancelled) {
                part.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            // The old target is deleted before the rename so the finished file takes its place. A
            // failed rename becomes an IOException and so an ERROR.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part + " to " + target);
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // Every I/O failure, including a refused status or content type, removes the partial
            // file. The report carries the exception's message, or its text when the message is
            // null.
            part.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(intent, "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        // A URI that was never cancelled has no entry, so its requests always run. A request
        // without TIMESTAMP reads as 0, so any cancel of its URI stops it.
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0L) <= cancelTime;
    }

    /**
     * Sends a local broadcast with the request's extras and those of {@code more}, if given.
     */
    private void broadcast(Intent request, String name, Intent more) {
        // The action is the broadcast prefix plus the event name. The request's extras are copied
        // first, so on a clash the extras of more win.
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if (more != null) {
            broadcast.putExtras(more);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
