/*
 * View saved state that carries a Bundle of input-field contents through a Parcel, on top of the
 * state kept by View.BaseSavedState.
 */
package com.cylatra.kernel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class InputFieldsContent extends View.BaseSavedState {

    /**
     * A Parcel uses this creator to rebuild the state when it is restored.
     */
    public static final Parcelable.Creator<InputFieldsContent> CREATOR = new Creator<InputFieldsContent>() {
        @Override
        public InputFieldsContent createFromParcel(Parcel source) {
            return new InputFieldsContent(source);
        }

        @Override
        public InputFieldsContent[] newArray(int size) {
            return new InputFieldsContent[size];
        }
    };

    private Bundle content;

    /**
     * Used when saving: wraps the superclass state, and the Bundle is attached afterwards through
     * setContent.
     */
    public InputFieldsContent(Parcelable input) {
        super(input);
    }

    public InputFieldsContent(Parcel input) {
        super(input);
        // The superclass reads its part first, so the Bundle is read in the same order
        // writeToParcel wrote it.
        readFromParcel(input);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setContent(Bundle content) {
        this.content = content;
    }

    public Bundle getContent() {
        return content;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeBundle(content);
    }

    private void readFromParcel(Parcel in) {
        content = in.readBundle();
    }
}
