package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.share.model.ShareMedia;

import java.util.Arrays;
import java.util.List;

public final class ShareMediaContent extends StateOptions<ShareMediaContent, Object> {

    public static final Parcelable.Creator<ShareMediaContent> CREATOR = new Parcelable.Creator<ShareMediaContent>() {
        public ShareMediaContent createFromParcel(Parcel in) {
            return new ShareMediaContent(in);
        }

        public ShareMediaContent[] newArray(int size) {
            return new ShareMediaContent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Superclass fields go first. The Parcel constructor reads them back in this same order
        // before the media array.
        super.writeToParcel(out, flags);
        out.writeParcelableArray(this.media.toArray(new ShareMedia[0]), flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final List<ShareMedia> media;

    public ShareMediaContent(Parcel in) {
        super(in);
        // the parcel hands back a plain Parcelable[], so copy it into a typed array
        Parcelable[] mediaTemp = in.readParcelableArray(
            ShareMedia.class.getClassLoader());

        // Arrays.asList returns a fixed-size list, so media cannot grow or shrink. copyOf throws
        // ArrayStoreException if any element is not a ShareMedia.
        this.media = Arrays.asList(Arrays.copyOf(mediaTemp, mediaTemp.length, ShareMedia[].class));
    }

}
