package com.mivorio.dev710560.app882923;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page, http://host:port/7.html of the stream's URL.
 * On failure the callback gets onError(url, code) and then onLoaded(DownloadResult.empty()), so
 * the screen still shows the title and description. Codes: -1 the page is not a status page,
 * -2 no connection or an I/O error (may pass), -3 the server answered with an HTTP error.
 */
final class MetadataTask extends TrackInfoTask<String, DownloadResult> {

    /** Receives the status of the stream, on the main thread. */
    interface Callback {

        void onLoaded(DownloadResult result);

        /** The stream's URL as given to execute, and one of the codes above. */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 5000;
    /** The page is one short line; a server that sends the audio instead is cut off here. */
    private static final int MAX_CHARS = 8192;

    private final Callback callback;
    private String url;
    private int errorCode;

    MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        this.url = urls[0];
        try {
            URL streamUrl = new URL(this.url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                // A SHOUTcast v1 server sends the page to browsers only; other clients get audio.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() >= 400) {
                    this.errorCode = -3;
                    return null;
                }
                DownloadResult result = new DownloadResult(read(connection));
                if (!result.statusPage) {
                    this.errorCode = -1;
                    return null;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            this.errorCode = -2;
            return null;
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            char[] buffer = new char[1024];
            int count;
            while (text.length() < MAX_CHARS && (count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        }
        return text.toString();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            this.callback.onError(this.url, this.errorCode);
            result = DownloadResult.empty();
        }
        this.callback.onLoaded(result);
    }
}
