// Stand-in for the Twirling audio player (not served here): com.twirling.SDTL.model.AudioItem, the
// track that AudioActivity plays (passed as the Parcelable extra "AudioItem").
package com.twirling.SDTL.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {

    private String id;
    private String title;
    private String audio;
    private String cover;
    private String tag;

    public AudioItem() {
    }

    public String getTitle() {
        return title;
    }

    public String getAudio() {
        return audio;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(audio);
        dest.writeString(cover);
        dest.writeString(tag);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.id = in.readString();
            item.title = in.readString();
            item.audio = in.readString();
            item.cover = in.readString();
            item.tag = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
