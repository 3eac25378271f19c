package com.mivorio.dev628627.app688396;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's folder), a file
 * path or a URL; the type comes from the screen's *_track_types array.
 */
public class AudioItem implements Parcelable {

    /**
     * Kinds of track, named in the *_track_types arrays by their value.
     */
    public enum TrackType {
        ASSET("asset"),         // file packed in the APK under the playlist's folder
        HTTP("http"),           // audio file on a web server
        SHOUTCAST("shoutcast"); // live Shoutcast stream (7.html gives the song)

        /**
         * Lowercase name that parse matches against the *_track_types entries.
         */
        final String value;

        TrackType(String value) {
            this.value = value;
        }

        boolean isLiveStream() {
            return this == SHOUTCAST;
        }

        /**
         * The type named by value (any case); when it names none, HTTP for an http(s) uri and
         * ASSET otherwise.
         */
        static TrackType parse(String value, String uri) {
            for (TrackType t : values()) {
                if (t.value.equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return isWebUrl(uri) ? HTTP : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /**
     * artist, album and year are not constructor arguments; they are set afterwards, as
     * createFromParcel does.
     */
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Sentinel that matches no track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    private static boolean isWebUrl(String uri) {
        if (uri == null) {
            return false;
        }
        // Locale.US keeps the lowercasing the same on every device locale, so the prefix test
        // never depends on language rules.
        String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean hasWebUrl() {
        return isWebUrl(uri);
    }

    /**
     * A track on the web may be cached (callers leave out live streams themselves).
     */
    boolean isDownloadable() {
        return hasWebUrl();
    }

    boolean isLocalAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Same uri, title and type; an item without uri (the empty sentinel) is no track.
     */
    boolean isSameTrack(AudioItem other) {
        // The title is compared null-safely: two null titles match. A null uri on this side always
        // gives false.
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title))
                && type == other.type;
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        // A null first item gives false; a null second item is handled inside isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    /**
     * Title, or the uri when the item has no title.
     */
    String getLabel() {
        // An empty title falls back to the uri as well, so the label is null only when both are
        // missing.
        return (title != null && title.length() > 0) ? title : uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order uri, title, description, artist, album, year, type must stay the same as
        // the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum is stored by its constant name, not by value, so TrackType.valueOf can read it
        // back.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
