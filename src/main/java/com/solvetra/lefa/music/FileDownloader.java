/*
 * Turns one download request into a run of broadcasts. It sends DOWNLOADED at once when the target
 * exists and overwrite is off. Otherwise it sends ERROR for a non-200 reply, a rejected content
 * type or an I/O failure, or else DOWNLOADING, one PROGRESS per chunk read, then DOWNLOADED. The
 * request intent itself gains TOTAL_BYTES, PROGRESS_BYTES and the error message as extras, so each
 * later broadcast carries those added so far.
 */
package com.solvetra.lefa.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, off the main thread. A file already at TO_PATH is kept
 * unless OVERWRITE is set. Each result broadcast carries the extras the download was started with.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // No connection is made in this case, so an existing file counts as downloaded whatever
        // its content.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            send("DOWNLOADED", intent);
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            try {
                String accept = intent.getStringExtra("com.solvetra.lefa.music.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.solvetra.lefa.music.extra.UNACCEPTABLE_MIME_TYPES");
                if (code != HttpURLConnection.HTTP_OK) {
                    error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                } else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    error(intent, "Unacceptable content type " + type);
                } else {
                    // Sent before TOTAL_BYTES is added, so this broadcast lacks it;
                    // getContentLength gives -1 when the length is unknown.
                    send("DOWNLOADING", intent);
                    intent.putExtra("com.solvetra.lefa.music.extra.TOTAL_BYTES", (long) connection.getContentLength());
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[65536];
                        long done = 0;
                        // A read may return fewer than 65536 bytes, so PROGRESS counts follow the
                        // reads; a 100000-byte body could report 65536, then 100000.
                        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                            out.write(buffer, 0, n);
                            done += n;
                            intent.putExtra("com.solvetra.lefa.music.extra.PROGRESS_BYTES", done);
                            send("PROGRESS", intent);
                        }
                    }
                    send("DOWNLOADED", intent);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Removes a partial file, and with OVERWRITE also the file that was there before.
            file.delete();
            error(intent, e.toString());
        }
    }

    private void error(Intent intent, String message) {
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        send("ERROR", intent);
    }

    private void send(String result, Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.solvetra.lefa.music.FileDownloader.broadcast." + result).putExtras(intent));
    }
}
