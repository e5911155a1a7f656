/*
 * Runs each download synchronously on the IntentService worker thread, so downloads queue one
 * after another. Every state change goes out as a local broadcast carrying the starting intent's
 * extras. The HTTP response is checked for status 200 and an acceptable MIME type before the body
 * is streamed to disk.
 */
package com.rennoro.nineten;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH. Answers DOWNLOADING, then PROGRESS as bytes arrive, then
 * DOWNLOADED, or ERROR with an ERROR_MESSAGE, each with the extras it was started with.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.rennoro.nineten.extra.FROM_URI");
        // Sent before connecting, so receivers see DOWNLOADING even when the connection then
        // fails.
        broadcast(new Intent("com.rennoro.nineten.FileDownloader.broadcast.DOWNLOADING"), intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.rennoro.nineten.extra.ACCEPT_HEADER"));
            // Any status other than 200, such as 206 or 404, is reported as ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
            }
            // A type such as "text/html; charset=utf-8" is refused by its "text/html" part.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.rennoro.nineten.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException(fromUri + ": unacceptable type " + type);
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(intent.getStringExtra("com.rennoro.nineten.extra.TO_PATH"))) {
                byte[] buffer = new byte[65536];
                // One PROGRESS broadcast goes out per read of up to 65536 bytes. A 150000-byte
                // body read in full chunks reports 65536, then 131072, then 150000.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    broadcast(new Intent("com.rennoro.nineten.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.rennoro.nineten.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.rennoro.nineten.extra.TOTAL_BYTES", total), intent);
                }
            }
            broadcast(new Intent("com.rennoro.nineten.FileDownloader.broadcast.DOWNLOADED"), intent);
        } catch (IOException e) {
            broadcast(new Intent("com.rennoro.nineten.FileDownloader.broadcast.ERROR")
                    .putExtra("com.rennoro.nineten.extra.ERROR_MESSAGE", e.getMessage()), intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent reply, Intent intent) {
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The starting extras are added after the reply's own, so a same-named extra there would
        // replace PROGRESS_BYTES, TOTAL_BYTES or ERROR_MESSAGE.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
