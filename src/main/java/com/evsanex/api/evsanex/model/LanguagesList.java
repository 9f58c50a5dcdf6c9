/*
 * Holds a "data" response's languages, where each Language element repeats directly under the root
 * because of the implicit mapping. It parcels them after the base pagination fields, and getLang
 * looks up one language by ISO code.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("data")
public class LanguagesList extends BasePaginationResponse {

    @XStreamImplicit(itemFieldName = "Language")
    private List<Language> languages;

    public LanguagesList() {
        languages = new ArrayList<>();
    }

    public List<Language> getLanguages() {
        return languages;
    }

    /**
     * Scans in list order and returns the first language whose ISO code equals lang ignoring case,
     * so "RU" finds an item coded "ru"; it returns null when nothing matches. lang must be
     * non-null, because equalsIgnoreCase is called on it.
     */
    public Language getLang(String lang) {
        for (Language item : languages) {
            if (lang.equalsIgnoreCase(item.getIsoCode())) {
                return item;
            }
        }
        return null;
    }

    protected LanguagesList(Parcel in) {
        super(in);
        languages = in.createTypedArrayList(Language.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(languages);
    }

    public static final Creator<LanguagesList> CREATOR = new Creator<LanguagesList>() {
        @Override
        public LanguagesList createFromParcel(Parcel source) {
            return new LanguagesList(source);
        }

        @Override
        public LanguagesList[] newArray(int size) {
            return new LanguagesList[size];
        }
    };

}
