/*
 * Streams one HTTP response into a file. The status code and Content-Type are checked before any
 * byte is written. The body is then copied in buffers of the callback's chosen size, and the
 * callback is told the total length and each running byte count and can stop the copy.
 */
package com.garbenor.kicau_burung_kutilang;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP.
 */
final class HttpDownloader {
    interface ProgressCallback {
        int getBufferSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long bytes);
    }

    private HttpDownloader() {
    }

    /**
     * Downloads uri to file. A download that fails or is stopped leaves no file behind.
     *
     * @throws IOException on a failed connection, an answer other than 2xx or a Content-Type in
     *                     unacceptableMimeTypes
     */
    static void download(String uri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any 2xx passes, including a 204 with an empty body; a 404 throws.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the first semicolon are dropped, so "text/html; charset=UTF-8"
                // is compared as "text/html".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            // getContentLengthLong gives -1 when the length is unknown, and the callback receives
            // it as is.
            callback.setTotalBytes(connection.getContentLengthLong());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long progressBytes = 0;
                boolean stopped = false;
                // stopped is checked before each read, so after onProgress returns true no further
                // bytes are read or written.
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    stopped = callback.onProgress(progressBytes);
                }
                complete = !stopped;
            }
            finally {
                // complete stays false when the copy was stopped or an exception escaped,
                // including one from opening the file, so no partial file is kept.
                if (!complete)
                    file.delete();
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
