/*
 * Downloads one file per request on the IntentService worker thread, so queued requests run one
 * after another. A request stops early if TO_PATH exists and OVERWRITE is not set, if the server
 * answers 400 or above, or if the MIME type is on the UNACCEPTABLE_MIME_TYPES list. Otherwise the
 * body streams into a .part file beside TO_PATH, which is renamed onto TO_PATH once complete. Any
 * IOException ends the request with one ERROR broadcast and removes the .part file.
 */
package com.zentatia.djminangremixoffline;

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
import java.util.List;
import java.util.Locale;

/*
    Downloads FROM_URI to TO_PATH over HTTP. Broadcasts DOWNLOADING, then
    PROGRESS while copying, then DOWNLOADED or ERROR; every broadcast carries
    the request's extras.
*/
public class FileDownloader extends IntentService {

    // Bytes copied between two progress broadcasts
    private static final long PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Create a broadcast carrying all of the request's extras
     *
     * @param request The download request
     * @param action The broadcast's action
     */
    private static Intent reply(Intent request, String action) {
        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Because every extra is copied, receivers can match a broadcast to its download by
        // FROM_URI, TO_PATH or any extra the sender added.
        bcast.putExtras(request);
        return bcast;
    }

    private static Intent progress(Intent request, long bytes, long total) {
        return reply(request, "com.zentatia.djminangremixoffline.FileDownloader.broadcast.PROGRESS")
                .putExtra("com.zentatia.djminangremixoffline.extra.PROGRESS_BYTES", bytes)
                .putExtra("com.zentatia.djminangremixoffline.extra.TOTAL_BYTES", total);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // This is sent before any check, so even a request that fails at once gets DOWNLOADING and
        // then ERROR.
        broadcastManager.sendBroadcast(reply(intent, "com.zentatia.djminangremixoffline.FileDownloader.broadcast.DOWNLOADING"));

        String toPath = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.TO_PATH");
        // The file is written beside TO_PATH and renamed once complete
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            File toFile = new File(toPath);
            // OVERWRITE defaults to false, so an existing file stops the download before any
            // network use.
            if (toFile.exists() && !intent.getBooleanExtra("com.zentatia.djminangremixoffline.extra.OVERWRITE", false)) {
                throw new IOException("File exists: " + toPath);
            }

            // A malformed FROM_URI throws MalformedURLException, which is an IOException, so it is
            // reported as ERROR.
            URL url = new URL(intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FROM_URI"));
            connection = (HttpURLConnection) url.openConnection();
            String accept = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // Reading the status code sends the request; any code below 400, 3xx included, goes on
            // to read the body.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status);
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.zentatia.djminangremixoffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters and case are dropped before matching, e.g. "Audio/MPEG; charset=x"
                // becomes "audio/mpeg", so list entries only match in lowercase.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type: " + mimeType);
                }
            }

            // This is -1 when the server sends no Content-Length, so receivers get -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // The threshold counts from the last report rather than per read. After
                        // reports at 65536 bytes, the next comes at 131072 or more, and short
                        // reads only delay it.
                        if (bytes - reported >= PROGRESS_STEP) {
                            reported = bytes;
                            broadcastManager.sendBroadcast(progress(intent, bytes, total));
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The final count, so every download reports progress at least once
            broadcastManager.sendBroadcast(progress(intent, bytes, total));

            // Only a complete body reaches TO_PATH; if the rename fails, the catch below deletes
            // the .part file.
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to rename to " + toPath);
            }
            broadcastManager.sendBroadcast(reply(intent, "com.zentatia.djminangremixoffline.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // This removes the partial file whatever step failed; deleting a file that is not
            // there just returns false.
            partFile.delete();
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcastManager.sendBroadcast(reply(intent, "com.zentatia.djminangremixoffline.FileDownloader.broadcast.ERROR")
                    .putExtra("com.zentatia.djminangremixoffline.extra.ERROR_MESSAGE", message));
        } finally {
            // The connection is null when the failure came before openConnection, as with an
            // existing file or a bad URL.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
