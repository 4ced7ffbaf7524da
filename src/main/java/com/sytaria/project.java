/*
 * Carries five strings for one item (access, name, url, img and symbolsListLink), filled through
 * setters and passed between components as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the fields in the same order, because a Parcel is read back by position.
 */
package com.sytaria;

import android.os.Parcel;
import android.os.Parcelable;

public class project implements Parcelable {
    private String access;
    private String name;
    private String url;
    private String img;
    private String symbolsListLink;

    /**
     * Leaves every field null until its setter runs. writeString accepts null and readString
     * returns it, so null fields survive parceling.
     */
    public project() {
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setSymbolsListLink(String symbolList) {
        this.symbolsListLink = symbolList;
    }

    public String getAccess() {
        return access;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImg() {
        return img;
    }

    public String getSymbolsListLink() {
        return symbolsListLink;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so adding or reordering a field means
     * changing both.
     */
    protected project(Parcel in) {
        access = in.readString();
        name = in.readString();
        url = in.readString();
        img = in.readString();
        symbolsListLink = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<project> CREATOR = new Creator<project>() {
        @Override
        public project createFromParcel(Parcel in) {
            return new project(in);
        }

        @Override
        public project[] newArray(int size) {
            return new project[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(img);
        dest.writeString(symbolsListLink);
    }
}
