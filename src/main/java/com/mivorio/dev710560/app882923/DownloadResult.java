package com.mivorio.dev710560.app882923;

import android.text.Html;

/**
 * A live stream's status, read from its SHOUTcast status page (7.html). The page's text is one
 * line: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
final class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(null);

    public final int currentListeners;
    /** The stream status: 0 when the stream is off the air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;
    /** False when the text was not a status page; every number is then 0. */
    final boolean statusPage;

    /** The page's text as the server sent it (HTML or plain); any other text gives zeros. */
    DownloadResult(String body) {
        // The song title may hold commas, so it is the seventh field with whatever follows.
        @SuppressWarnings("deprecation")
        String[] values = body == null ? new String[0] : Html.fromHtml(body).toString().trim().split(",", 7);
        int[] numbers = new int[6];
        boolean parsed = values.length == 7;
        for (int i = 0; parsed && i < numbers.length; i++) {
            try {
                numbers[i] = Integer.parseInt(values[i].trim());
            } catch (NumberFormatException e) {
                parsed = false;
            }
        }
        if (!parsed) {
            numbers = new int[6];
        }
        this.statusPage = parsed;
        this.currentListeners = numbers[0];
        this.status = numbers[1];
        this.peakListeners = numbers[2];
        this.maxListeners = numbers[3];
        this.uniqueListeners = numbers[4];
        this.bitrate = numbers[5];
        this.songTitle = parsed ? values[6].trim() : "";
    }

    /** The one result that stands for no status; callers compare it by identity. */
    static DownloadResult empty() {
        return EMPTY;
    }

    /** The song now on the air, or "" when the page names none. */
    String getSongTitle() {
        return this.songTitle;
    }
}
