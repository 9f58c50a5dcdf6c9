/*
 * A small category reference holding id, name and in-app purchase id, filled by XStream through
 * the aliases and passed around as a parcelable. lang starts as "ru" and has no alias or setter
 * here.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class CategoryInfo implements Parcelable {

    @XStreamAlias("Id")
    private String id;

    @XStreamAlias("Name")
    private String name;

    @XStreamAlias("InAppPurchaseID")
    private String purchaseId;

    private String lang = "ru";


    public CategoryInfo() {
    }

    /**
     * Paid only when purchaseId is neither null nor empty.
     */
    public boolean isPaid() {
        return !TextUtils.isEmpty(purchaseId);
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }


    /**
     * Reads the three strings in the order writeToParcel writes them. lang is not in the parcel,
     * so an unparcelled object keeps the field's initial "ru".
     */
    protected CategoryInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        purchaseId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(purchaseId);
    }

    public static final Creator<CategoryInfo> CREATOR = new Creator<CategoryInfo>() {
        @Override
        public CategoryInfo createFromParcel(Parcel source) {
            return new CategoryInfo(source);
        }

        @Override
        public CategoryInfo[] newArray(int size) {
            return new CategoryInfo[size];
        }
    };
}
