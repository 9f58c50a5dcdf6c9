/*
 * Holds chapter titles decoded from repeated Chapter elements, plus a separately set list of keyed
 * chapters, and converts the titles to and from the FavBookTableOfContents stored in Realm. Only
 * the chapter strings go through the parcel. epubChapters stays null unless setEpubChapters is
 * called, including after unparcelling or fromFavTOC.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.hlscreens.main.favorites.FavBookTableOfContents;
import com.evsanex.utils.RealmString;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class TableOfContents implements Parcelable {

    @XStreamImplicit(itemFieldName = "Chapter")
    private List<String> chapters;
    private List<EpubTocChapter> epubChapters;

    public TableOfContents() {
        chapters = new ArrayList<>();
    }

    public List<String> getChapters() {
        return chapters;
    }

    public void setEpubChapters(List<EpubTocChapter> epubChapters) {
        this.epubChapters = epubChapters;
    }

    public List<EpubTocChapter> getEpubChapters() {
        return epubChapters;
    }

    protected TableOfContents(Parcel in) {
        chapters = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(chapters);
    }

    public static final Creator<TableOfContents> CREATOR = new Creator<TableOfContents>() {
        @Override
        public TableOfContents createFromParcel(Parcel source) {
            return new TableOfContents(source);
        }

        @Override
        public TableOfContents[] newArray(int size) {
            return new TableOfContents[size];
        }
    };

    /**
     * Copies the text of each stored RealmString, in order, into a new plain list, so the result
     * holds ordinary Java strings rather than Realm objects.
     */
    public static TableOfContents fromFavTOC(FavBookTableOfContents toc) {
        TableOfContents tableOfContents = new TableOfContents();
        tableOfContents.chapters = new ArrayList<>();
        for (RealmString str : toc.getChapters()) {
            tableOfContents.chapters.add(str.getString());
        }
        return tableOfContents;
    }

    /**
     * Creates managed objects, so it must run inside a Realm write transaction. For chapters ["A",
     * "B"] it creates two RealmString objects and one FavBookTableOfContents, and each call
     * creates new objects rather than reusing earlier ones.
     */
    public FavBookTableOfContents toFavToc(Realm realm) {
        final RealmList<RealmString> strings = new RealmList<>();
        for (String string : chapters) {
            final RealmString strObj = realm.createObject(RealmString.class);
            strObj.setString(string);
            strings.add(strObj);
        }

        final FavBookTableOfContents tocObj = realm.createObject(FavBookTableOfContents.class);
        tocObj.setChapters(strings);
        return tocObj;
    }
}
