/*
 * Mutable set of proxy settings that can travel in a Parcel and be compared by value. The default
 * constructor sets the strings to empty and port to 0, not null. writeToParcel and CREATOR must
 * keep the same field order (address, port, username, password, type), or the fields are read back
 * into the wrong slots.
 */
package com.cylatra.kernel;

import android.os.Parcel;
import android.os.Parcelable;

public class ProxyInformation implements Parcelable {
    public String address;
    public int port;
    public String username;
    public String password;
    public String type;

    public ProxyInformation() {
        address = "";
        port = 0;
        username = "";
        type = "";
        password = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeInt(port);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(type);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null before any field is touched.
        if (!(obj instanceof ProxyInformation)) {
            return false;
        }
        ProxyInformation o = (ProxyInformation)obj;
        if (this == o) {
            return true;
        }
        return o.address.equals(address) && o.password.equals(password) && o.port == port && o.type.equals(type) && o.username.equals(username);
    }

    /**
     * Android finds a Parcelable's creator through this static field named CREATOR.
     */
    public static Creator<ProxyInformation> CREATOR = new Creator<ProxyInformation>() {
        @Override
        public ProxyInformation createFromParcel(Parcel source) {
            ProxyInformation info = new ProxyInformation();
            info.address = source.readString();
            info.port = source.readInt();
            info.username = source.readString();
            info.password = source.readString();
            info.type = source.readString();
            return info;
        }

        @Override
        public ProxyInformation[] newArray(int size) {
            return new ProxyInformation[size];
        }
    };
}
