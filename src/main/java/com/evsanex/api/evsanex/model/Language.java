package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A library language from the languages list. The ISO code is what requests and the stored
 * language use; the name is what the chooser shows.
 */
@XStreamAlias("Language")
public class Language implements Parcelable {

    @XStreamAlias("IsoCode")
    private String isoCode;

    @XStreamAlias("Name")
    private String name;

    public Language() {
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getName() {
        return name;
    }

    protected Language(Parcel in) {
        isoCode = in.readString();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(isoCode);
        dest.writeString(name);
    }

    public static final Creator<Language> CREATOR = new Creator<Language>() {
        @Override
        public Language createFromParcel(Parcel source) {
            return new Language(source);
        }

        @Override
        public Language[] newArray(int size) {
            return new Language[size];
        }
    };
}
