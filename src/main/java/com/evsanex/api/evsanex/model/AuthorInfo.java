/*
 * Holds a book's author reference, an id and a name, as mapped by XStream, and converts it to and
 * from the FavAuthorInfo objects that Realm stores for favorites. It is Parcelable so it can
 * travel inside Book.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.hlscreens.main.favorites.FavAuthorInfo;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import io.realm.Realm;

public class AuthorInfo implements Parcelable {

    @XStreamAlias("Id")
    private String id;

    @XStreamAlias("Name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    public AuthorInfo() {
    }

    protected AuthorInfo(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    public static final Creator<AuthorInfo> CREATOR = new Creator<AuthorInfo>() {
        @Override
        public AuthorInfo createFromParcel(Parcel source) {
            return new AuthorInfo(source);
        }

        @Override
        public AuthorInfo[] newArray(int size) {
            return new AuthorInfo[size];
        }
    };

    /**
     * Copies only the id and the name into a new plain object that Realm does not manage.
     */
    public static AuthorInfo fromFavAuthor(final FavAuthorInfo authorInfo) {
        final AuthorInfo author = new AuthorInfo();
        author.id = authorInfo.getId();
        author.name = authorInfo.getName();
        return author;
    }

    /**
     * realm.createObject adds a new managed object, so this must run inside a Realm write
     * transaction; each call creates another record rather than reusing one.
     */
    public FavAuthorInfo toFavAuthor(final Realm realm) {
        final FavAuthorInfo authorInfo = realm.createObject(FavAuthorInfo.class);
        authorInfo.setId(this.id);
        authorInfo.setName(this.name);
        return authorInfo;
    }
}
