package com.beltevan.apps;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. A bundled file's uri is its path under the playlist's folder in
 * assets/; every other uri is a web address.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the track type arrays: file (bundled), url (web file), stream (live
     * stream) and podcast (an RSS feed, replaced by its items when the playlist is built).
     */
    public enum Type {
        FILE, URL, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromString(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.URL);
    }

    public boolean isWebUrl() {
        String lower = (uri == null) ? "" : uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return type == Type.FILE && !TextUtils.isEmpty(uri);
    }

    public boolean isDownloadable() {
        return isWebUrl() && !type.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
