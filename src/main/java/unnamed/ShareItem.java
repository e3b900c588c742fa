package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class ShareItem extends StateOptions<ShareItem, Object> {
    @Deprecated
    public final String title;
    @Deprecated
    public final String subtitle;
    @Deprecated
    public final Uri imageUri;
    public final String caption;

    /**
     * Fields are read after the superclass state, in exactly the order writeToParcel writes them.
     * Changing either order breaks unparcelling.
     */
    public ShareItem(Parcel in) {
        super(in);
        title = in.readString();
        subtitle = in.readString();
        // Uri's class loader is passed so the Uri can be recreated from the parcel.
        imageUri = in.readParcelable(Uri.class.getClassLoader());
        caption = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(title);
        out.writeString(subtitle);
        out.writeParcelable(imageUri, 0);
        out.writeString(caption);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ShareItem> CREATOR = new Parcelable.Creator<ShareItem>() {
        @Override
        public ShareItem createFromParcel(Parcel in) {
            return new ShareItem(in);
        }

        @Override
        public ShareItem[] newArray(int size) {
            return new ShareItem[size];
        }
    };
}
