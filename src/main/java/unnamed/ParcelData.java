/*
 * An immutable holder of one int, two flags, two strings and a byte array, all set once through
 * the constructor.
 */
package unnamed;

/**
 * The six fields read by {@link DataCreator}, in field-id order 1 to 6.
 */
public class ParcelData {
    public final int number;
    public final boolean firstFlag;
    public final String firstString;
    public final String secondString;
    public final byte[] bytes;
    public final boolean secondFlag;

    public ParcelData(int number, boolean firstFlag, String firstString, String secondString, byte[] bytes, boolean secondFlag) {
        this.number = number;
        this.firstFlag = firstFlag;
        this.firstString = firstString;
        this.secondString = secondString;
        // The array reference is stored as given, so later changes made by its owner show through.
        this.bytes = bytes;
        this.secondFlag = secondFlag;
    }
}
