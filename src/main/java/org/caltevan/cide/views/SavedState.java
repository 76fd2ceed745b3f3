/*
 * Carries the panel's current directory path through view state saving. writeToParcel writes the
 * path after the parent's state, and the Parcel constructor reads it back in that same order,
 * which both must keep. CREATOR lets the framework rebuild it.
 */
package org.caltevan.cide.views;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SavedState extends View.BaseSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };
    /**
     * Stored as a string; Project turns it back into a File when restoring.
     */
    final String path;

    SavedState(Parcelable superState, String path) {
        super(superState);
        this.path = path;
    }

    SavedState(Parcel source) {
        super(source);
        this.path = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.path);
    }
}
