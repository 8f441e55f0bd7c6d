/*
 * A track record built either by the constructor from a type string or from JSON through
 * Playlist.readFields. It crosses parcel boundaries as one JSON string. Its fields are public and
 * mutable, and two items count as the same track by uri alone, whatever their other fields hold.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is the source (an asset path inside the playlist folder, a
 * local file path, or a remote or live stream URL) and the key of the audio cache.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. The track types array names it in lower case ("asset", "file",
     * "stream", "remote"); a missing or unknown type counts as remote.
     */
    public enum Source {
        ASSET,
        FILE,
        STREAM,
        REMOTE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Source of(String trackType) {
            try {
                // The name is trimmed and upper-cased with Locale.US, so " Asset " gives ASSET on
                // any device locale. A null, blank or unknown name throws and falls back to
                // REMOTE.
                return valueOf(trackType.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return REMOTE;
            }
        }
    }

    public String uri;
    public String title;
    public String description;
    public String date;
    /** Length in seconds. */
    public int duration;
    public String artist;
    public String album;
    public String year;
    public String author;
    public String subtitle;
    public String location;
    public String address;
    public String category;
    public String summary;
    public Source source = Source.REMOTE;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = Source.of(trackType);
    }

    /** A placeholder that stands for no track. */
    public static AudioItem empty() {
        // A null type maps to REMOTE. The empty uri is what AudioService.isActive tests to tell
        // that there is no track.
        return new AudioItem("", "", "", null);
    }

    public boolean isLocalFile() {
        return source == Source.FILE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isLiveStream() {
        return source.isLiveStream();
    }

    public boolean isRemote() {
        return source == Source.REMOTE;
    }

    /** The same track: the same uri. */
    public boolean isSameItem(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // This is also true when both are null. A null a with a non-null b gives false.
        return a == b || (a != null && a.isSameItem(b));
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem();
        Playlist.readFields(json, item, AudioItem.class);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The parcel carries one JSON string of the fields Playlist.writeFields picks, and
            // createFromParcel reverses it through fromJson, so the two must agree on the fields.
            dest.writeString(Playlist.writeFields(this, AudioItem.class).toString());
        } catch (JSONException e) {
            // A field that cannot be turned into JSON is treated as a programming error and aborts
            // the parcel write.
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
