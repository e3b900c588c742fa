/*
 * Holds one fixed-length row of bytes; the array reference never changes, but its contents can be
 * written.
 */
package unnamed;

/**
 * One row of a {@link PixelBuffer}: a fixed number of byte values, all zero at first.
 */
public final class Block {
    public final byte[] values;

    public Block(int size) {
        this.values = new byte[size];
    }
}
