package com.cylatra.service.search;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cylatra.service.DisplayName;
import com.cylatra.service.enums.Metainfo;

import org.jetbrains.annotations.NotNull;

public class SearchResult implements Parcelable {
    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel parcel) {
            return new SearchResult(parcel.readInt(), parcel.readBundle());
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };

    private final Bundle bundle;
    private final int imsId;
    private final DisplayName displayName = new DisplayName();

    public SearchResult(int imsId, Bundle bundle) {
        this.imsId = imsId;
        this.bundle = bundle;

        for (Metainfo metainfo : Metainfo.values()) {
            if (bundle.containsKey(metainfo.name())) {
                displayName.apply(bundle.getString(metainfo.name()), metainfo);
            }
        }
    }

    public SearchResult(int imsId) {
        this(imsId, new Bundle());
    }

    public void putMetainfo(@NotNull Metainfo metainfo, @NotNull String value) {
        if (value.endsWith("\u0000")) {
            value = value.substring(0, value.length() - 1);
        }
        value = value.trim();
        if (!"".equals(value)) {
            bundle.putString(metainfo.name(), value);
            displayName.apply(value, metainfo);
        }
    }

    public Bundle getBundle() {
        return bundle;
    }

    public String getMetainfo(@NotNull Metainfo metainfo) {
        return bundle.getString(metainfo.name());
    }

    public String getDisplayName() {
        return displayName.toString();
    }

    public int getImsId() {
        return imsId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(imsId);
        parcel.writeBundle(bundle);
    }
}
