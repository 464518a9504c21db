/*
 * Downloads one url into a file in a single blocking call. The response code is checked first,
 * then the content type, both before the file is opened, so a refused response never creates it.
 * The body is copied in chunks of the listener's buffer size, with the running total reported
 * after each chunk; a listener returning true ends the copy and the partial file is deleted. The
 * connection is disconnected on every way out.
 */
package com.pelvitix.allsongsmcburinho;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a url into a file with a plain GET.
 */
public final class HttpDownloader {
    public interface ProgressListener {
        /**
         * Called after each chunk; returning true stops the download and removes the file.
         */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private HttpDownloader() {
    }

    /**
     * An HTTP error status, or a content type in unacceptableMimeTypes, is an IOException and
     * leaves no file; so does a failed read.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Only the media type before any parameters counts: "text/html; charset=utf-8"
                // becomes "text/html", compared ignoring case.
                String mime = type.split(";")[0].trim();
                for (String bad : unacceptableMimeTypes) {
                    if (bad.equalsIgnoreCase(mime)) {
                        throw new IOException("Unacceptable content type " + mime);
                    }
                }
            }
            // getContentLength is -1 when the server sends no length, and that -1 reaches
            // setTotalBytes unchanged.
            listener.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (listener.reportProgress(progress)) {
                        // Returning leaves complete false, so the finally below deletes the
                        // partial file; a stop by the listener is not reported as an exception.
                        return;
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
