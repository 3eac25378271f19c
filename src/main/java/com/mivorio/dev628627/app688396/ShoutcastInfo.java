/*
 * Turns the comma-separated stats line of a Shoutcast status page into listener counts, bitrate
 * and title, with the one shared EMPTY instance marking a failed parse that isValid tests by
 * identity.
 */
package com.mivorio.dev628627.app688396;

/**
 * A Shoutcast server's 7.html: "current,status,peak,max,unique,bitrate,songtitle" in its body.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for "no info"; compared with ==.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html body; empty() when it is not one.
     */
    static ShoutcastInfo parse(String body) {
        // Strips HTML tags, then splits into at most seven parts so commas inside the song title
        // stay in it, e.g. "<body>3,1,9,50,7,128,A, B</body>" gives the title "A, B".
        String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, an empty body included, means this is not a stats line.
        if (values.length < 7) {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // Any non-integer among the first six fields yields EMPTY rather than a half-filled
        // object.
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.streamStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.songTitle = values[6].trim();
        return info;
    }

    boolean isValid() {
        return this != EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
