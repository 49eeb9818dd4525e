package com.ixlerel.dev5820.app63127;

/**
 * The status of a Shoutcast v1 server, as its /7.html page gives it. status 0 means no source is
 * connected (the stream is offline).
 */
public class ShoutcastInfo {
    /**
     * All counts are 0 and the song title is empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Never null: it is either "" or the trimmed last field of a parsed page.
     */
    private String songTitle = "";

    /** The shared instance that stands for "no stream info"; callers compare by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html page: CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE inside HTML tags (the song title may hold commas). Returns null when the
     * page has fewer fields or a number field is not a number.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped, and the split limit of 7 keeps commas in the title. For example,
        // "<body>5,1,10,100,4,128,A, B</body>" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // The page's order differs from the field order: listeners come first, then status.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
