/*
 * Holds eight integer values, one per format element (TXT, EPUB, FB2, MOBI, PDF, RTF, MP3, ASH),
 * mapped by XStream and parceled as eight plain ints.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class Formats implements Parcelable {
    /**
     * A field whose element is missing keeps the int default of 0.
     */
    @XStreamAlias("TXT")
    int txt;
    @XStreamAlias("EPUB")
    int epub;
    @XStreamAlias("FB2")
    int fb2;
    @XStreamAlias("MOBI")
    int mobi;
    @XStreamAlias("PDF")
    int pdf;
    @XStreamAlias("RTF")
    int rtf;
    @XStreamAlias("MP3")
    int mp3;
    @XStreamAlias("ASH")
    int ash;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here and the read order in the Parcel constructor must stay identical;
        // the ints carry no tags, so adding or reordering a field on only one side shifts every
        // later value.
        dest.writeInt(txt);
        dest.writeInt(epub);
        dest.writeInt(fb2);
        dest.writeInt(mobi);
        dest.writeInt(pdf);
        dest.writeInt(rtf);
        dest.writeInt(mp3);
        dest.writeInt(ash);
    }

    public Formats() {
    }

    private Formats(Parcel in) {
        this.txt = in.readInt();
        this.epub = in.readInt();
        this.fb2 = in.readInt();
        this.mobi = in.readInt();
        this.pdf = in.readInt();
        this.rtf = in.readInt();
        this.mp3 = in.readInt();
        this.ash = in.readInt();
    }

    public static final Parcelable.Creator<Formats> CREATOR = new Parcelable.Creator<Formats>() {
        @Override
        public Formats createFromParcel(Parcel source) {
            return new Formats(source);
        }

        @Override
        public Formats[] newArray(int size) {
            return new Formats[size];
        }
    };
}
