/*
 * Maps one banner element from XStream XML into two nested parts: an id-and-URL pair, and a set of
 * link lists for each screen width. It also makes the whole tree Parcelable. The getters reach
 * through the nested objects, so getId and getUrl read from the MetaInfo child. Parceling is
 * recursive: each nested class writes its own fields, and the matching constructor reads them back
 * in the same order.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class Banner implements Parcelable {
    /**
     * Filled from the MetaInfo child element; getId and getUrl dereference it, so both require it
     * to be set after parsing or unparceling.
     */
    @XStreamAlias("MetaInfo")
    private MetaInfo metaInfo;
    @XStreamAlias("DownloadLinks")
    private DownloadLinks downloadLinks;

    public int getId() {
        return this.metaInfo.id;
    }

    public String getUrl() {
        return this.metaInfo.url;
    }

    public DownloadLinks getLinks() {
        return this.downloadLinks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads metaInfo first and downloadLinks second, so
        // swapping either side would misalign the data.
        dest.writeParcelable(this.metaInfo, 0);
        dest.writeParcelable(this.downloadLinks, 0);
    }

    public Banner() {
    }

    private Banner(Parcel in) {
        // Each nested type is read with its own class loader so Parcel can locate its CREATOR; a
        // null written by writeParcelable comes back as null.
        this.metaInfo = in.readParcelable(MetaInfo.class.getClassLoader());
        this.downloadLinks = in.readParcelable(DownloadLinks.class.getClassLoader());
    }

    public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel source) {
            return new Banner(source);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    /**
     * Holds the banner's numeric id and URL from the ID and Url elements, parceled as an int
     * followed by a string.
     */
    private static class MetaInfo implements Parcelable {
        @XStreamAlias("ID")
        private int id;
        @XStreamAlias("Url")
        private String url;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.url);
        }

        public MetaInfo() {
        }

        private MetaInfo(Parcel in) {
            this.id = in.readInt();
            this.url = in.readString();
        }

        public static final Parcelable.Creator<MetaInfo> CREATOR = new Parcelable.Creator<MetaInfo>() {
            @Override
            public MetaInfo createFromParcel(Parcel source) {
                return new MetaInfo(source);
            }

            @Override
            public MetaInfo[] newArray(int size) {
                return new MetaInfo[size];
            }
        };
    }

    /**
     * Groups three BannerScreenType link lists from the Wide, Medium and Narrow elements; a field
     * whose element is absent stays null and round-trips as null.
     */
    private static class DownloadLinks implements Parcelable {
        @XStreamAlias("Wide")
        private BannerScreenType wide;
        @XStreamAlias("Medium")
        private BannerScreenType medium;
        @XStreamAlias("Narrow")
        private BannerScreenType narrow;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.wide, 0);
            dest.writeParcelable(this.medium, 0);
            dest.writeParcelable(this.narrow, 0);
        }

        public DownloadLinks() {
        }

        /**
         * Reads in the same wide, medium, narrow order that writeToParcel writes.
         */
        protected DownloadLinks(Parcel in) {
            this.wide = in.readParcelable(BannerScreenType.class.getClassLoader());
            this.medium = in.readParcelable(BannerScreenType.class.getClassLoader());
            this.narrow = in.readParcelable(BannerScreenType.class.getClassLoader());
        }

        public static final Parcelable.Creator<DownloadLinks> CREATOR = new Parcelable.Creator<DownloadLinks>() {
            @Override
            public DownloadLinks createFromParcel(Parcel source) {
                return new DownloadLinks(source);
            }

            @Override
            public DownloadLinks[] newArray(int size) {
                return new DownloadLinks[size];
            }
        };

        public BannerScreenType getMedium() {
            return medium;
        }

        public BannerScreenType getNarrow() {
            return narrow;
        }

        public BannerScreenType getWide() {
            return wide;
        }
    }
}
