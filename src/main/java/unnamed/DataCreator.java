/*
 * Rebuilds a ParcelData from a safe-parcel encoded Parcel. It reads field headers until the
 * object's end and stores each known field id (1 to 6) into a local. Unknown ids are skipped.
 * Absent fields keep 0, null or false, and a repeated id overwrites the earlier value.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the parcel position just past this object, so the loop below never reads beyond
        // it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int number = 0;
        String firstString = null;
        String secondString = null;
        byte[] bytes = null;
        boolean firstFlag = false;
        boolean secondFlag = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue;
                }
                case 1: {
                    number = SafeParcelReader.readInt(parcel, header);
                    continue;
                }
                case 2: {
                    firstFlag = SafeParcelReader.readBoolean(parcel, header);
                    continue;
                }
                case 3: {
                    firstString = SafeParcelReader.createString(parcel, header);
                    continue;
                }
                case 4: {
                    secondString = SafeParcelReader.createString(parcel, header);
                    continue;
                }
                case 5: {
                    bytes = SafeParcelReader.createByteArray(parcel, header);
                    continue;
                }
                // Only id 6 falls out of the switch; every other case continues, so the read after
                // the switch runs for id 6 alone.
                case 6: 
            }
            secondFlag = SafeParcelReader.readBoolean(parcel, header);
        }
        // Rejects the parcel if the last field read did not stop exactly at end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        ParcelData result = new ParcelData(number, firstFlag, firstString, secondString, bytes, secondFlag);
        return result;
    }

    @Override
    public final Object[] newArray(int size) {
        ParcelData[] array = new ParcelData[size];
        return array;
    }
}
