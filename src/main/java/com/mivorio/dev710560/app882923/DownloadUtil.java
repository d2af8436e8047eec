package com.mivorio.dev710560.app882923;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads for {@link FileDownloader}.
 */
public final class DownloadUtil {

    /** Told of a download's size and progress; it can stop the download. */
    public interface DownloadListener2 {
        /** Number of bytes between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean reportProgress(long currentBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadUtil() {
    }

    /**
     * Opens and connects a GET connection to url, asking for acceptHeader (if not null) and
     * sending userAgent (if not null) as the User-Agent.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
        int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.connect();
        return connection;
    }

    /** True when the response's MIME type (without parameters) is one of mimeTypes. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String type : mimeTypes) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to a file of its own beside file, reporting progress every
     * listener.getBufferSize() bytes and at the end, and renames it onto file once the whole body
     * has arrived, so file appears only complete. When the listener stops it, or the download
     * fails, only its own partial file is deleted.
     */
    public static void download(HttpURLConnection connection, File file, DownloadListener2 listener)
        throws IOException {
        listener.setTotalBytes(connection.getContentLengthLong());
        final int interval = listener.getBufferSize();
        final File part;
        try {
            part = File.createTempFile(file.getName() + ".part", null, file.getParentFile());
        } catch (IOException ex) {
            connection.disconnect();
            throw ex;
        }
        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            long count = 0;
            long reported = 0;
            int n;
            while (!stopped && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                count += n;
                if (count - reported >= interval) {
                    reported = count;
                    stopped = listener.reportProgress(count);
                }
            }
            if (!stopped && count != reported) {
                stopped = listener.reportProgress(count);
            }
        } catch (IOException ex) {
            part.delete();
            throw ex;
        } finally {
            connection.disconnect();
        }
        if (stopped) {
            part.delete();
        } else if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Unable to rename " + part + " to " + file);
        }
    }
}
