package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public final class ParcelHolder implements ParcelableModel {
    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<ParcelHolder> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new ParcelHolder(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return new ParcelHolder[size];
        }
    };
    public final String label;
    public final String summary;
    public final Uri link;
    public final ParcelableElement leftThumb;
    public final ParcelableElement rightThumb;

    /**
     * Fields are read in the same order writeToParcel writes them: two strings, the link, then
     * both thumbnails. Changing the order on either side misreads every later field.
     */
    public ParcelHolder(Parcel parcel) {
        this.label = parcel.readString();
        this.summary = parcel.readString();
        this.link = (Uri) parcel.readParcelable(Uri.class.getClassLoader());
        this.leftThumb = (ParcelableElement) parcel.readParcelable(ParcelableElement.class.getClassLoader());
        this.rightThumb = (ParcelableElement) parcel.readParcelable(ParcelableElement.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Reports no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.label);
        parcel.writeString(this.summary);
        parcel.writeParcelable(this.link, flags);
        parcel.writeParcelable(this.leftThumb, flags);
        parcel.writeParcelable(this.rightThumb, flags);
    }
}
