/*
 * Stores a growable sequence of bits packed into 32-bit ints, with bit i held in word i / 32 at
 * bit position i & 31. The append methods first grow the word array through ensureCapacity and
 * then write at index size, so size marks the next free bit. get reads that packing back, and
 * toString, equals and hashCode work from size and the word array.
 */
package unnamed;

import java.util.Arrays;

public final class BitArray implements Cloneable {
    public int size;
    public int[] bits;

    public BitArray() {
        this.size = 0;
        this.bits = new int[1];
    }

    public BitArray(int[] bits, int size) {
        this.bits = bits;
        this.size = size;
    }

    public int getByteCount() {
        // Rounds up to whole bytes, e.g. size 9 gives (9 + 7) / 8 = 2.
        return (size + 7) / 8;
    }

    public boolean get(int i) {
        // For i = 37 this reads word 1 and tests bit 1 << 5.
        return (bits[i / 32] & (1 << (i & 0x1F))) != 0;
    }

    @Override
    public Object clone() {
        return new BitArray(bits.clone(), size);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitArray)) {
            return false;
        }
        BitArray other = (BitArray) o;
        // The whole arrays are compared, so two instances with the same bits but different array
        // lengths are unequal.
        return size == other.size && Arrays.equals(bits, other.bits);
    }

    @Override
    public int hashCode() {
        return 31 * size + Arrays.hashCode(bits);
    }

    @Override
    public String toString() {
        // Reserves one character per bit plus one space per group of eight.
        StringBuilder result = new StringBuilder(size + size / 8 + 1);
        for (int i = 0; i < size; i++) {
            // A space comes before every group of eight, the first included, so 8 set bits print
            // as " XXXXXXXX".
            if ((i & 0x07) == 0) {
                result.append(' ');
            }
            result.append(get(i) ? 'X' : '.');
        }
        return result.toString();
    }

    public final void ensureCapacity(int size) {
        // bits.length << 5 is the current capacity in bits; growth is to exactly (size + 31) / 32
        // words, e.g. 33 bits need 2 words.
        if (size > bits.length << 5) {
            int[] newBits = new int[(size + 31) / 32];        // will be zero-filled
            System.arraycopy(bits, 0, newBits, 0, bits.length);
            bits = newBits;
        }
    }

    public void appendBit(boolean bit) {
        ensureCapacity(size + 1);
        if (bit) {
            // Only true bits are written, so false bits rely on new words starting at zero.
            bits[size / 32] |= 1 << (size & 0x1F);
        }
        size++;
    }

    public void appendBits(int value, int numBits) {
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        ensureCapacity(size + numBits);
        // Takes the low numBits of value from most significant down, e.g. value 5 with numBits 3
        // appends 1, 0, 1.
        for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
            appendBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
        }
    }

    public void appendBitArray(BitArray other) {
        int otherSize = other.size;
        ensureCapacity(size + otherSize);
        for (int i = 0; i < otherSize; i++) {
            appendBit(other.get(i));
        }
    }
}
