/*
 * Arithmetic over a binary finite field of a given size, using precomputed power and logarithm
 * tables with 2 as the generator. The constructor fills expTable by repeated doubling reduced by
 * the primitive polynomial, then inverts it into logTable. multiply adds logarithms modulo size-1
 * instead of multiplying polynomials. Shared instances for several field sizes are created once as
 * constants.
 */
package unnamed;

public final class GaloisField {

    /**
     * expTable[i] holds 2 to the power i; logTable is its inverse over the nonzero elements.
     */
    public final int[] expTable;
    public final int[] logTable;
    public final Polynomial zero;
    public final static GaloisField FIELD_256_BASE0 =
            new GaloisField(0x011D, 256, 0);
    public final static GaloisField FIELD_256_BASE1 =
            new GaloisField(0x012D, 256, 1);
    public final static GaloisField FIELD_64 =
            new GaloisField(0x43,   64,  1);
    public final static GaloisField FIELD_1024 =
            new GaloisField(0x409,   1024, 1);  // x^10 + x^3 + 1
    public final static GaloisField FIELD_4096 =
            new GaloisField(0x1069,  4096, 1);  // x^12 + x^6 + x^5 + x^3 + 1
    public final static GaloisField FIELD_16 =
            new GaloisField(0x13,  16, 1);  // x^4 + x + 1
    public final int size;
    public final int primitive;
    public final int generatorBase;

    public GaloisField(int primitive, int size, int b) {
        this.primitive = primitive;
        this.size = size;
        this.generatorBase = b;

        expTable = new int[size];
        logTable = new int[size];
        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1; // x = x * 2; we're assuming the generator alpha is 2
            // On overflow the primitive polynomial is XORed in and the result masked below size;
            // in FIELD_16, after 1, 2, 4, 8 the value 16 becomes 16 ^ 0x13 = 3.
            if (x >= size) {
                x ^= primitive;
                x &= size-1;
            }
        }
        for (int i = 0; i < size-1; i++) {
            logTable[expTable[i]] = i;
        }
        // logTable[0] == 0 but this should never be used
        zero = new Polynomial(this, new int[]{0});

        // coefficients of the constant polynomial 1, normalized the same way a Polynomial does it
        int[] oneCoefficients = {1};
        if (oneCoefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        int length = oneCoefficients.length;
        if (length > 1 && oneCoefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < length && oneCoefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero != length) {
                int[] trimmed = new int[length - firstNonZero];
                System.arraycopy(oneCoefficients, firstNonZero, trimmed, 0, trimmed.length);
            }
        }
    }

    /**
     * In characteristic 2, addition and subtraction are both XOR.
     */
    public static int addOrSubtract(int a, int b) {
        return a ^ b;
    }

    public int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        // In FIELD_16, multiply(2, 8) adds logs 1 and 3 to get 4, and expTable[4] is 3; the modulo
        // keeps the sum of two logs inside the table.
        return expTable[(logTable[a] + logTable[b]) % (size - 1)];
    }

    @Override
    public String toString() {
        // Prints primitive in hex and the size, for example GF(0x13,16) for FIELD_16.
        return "GF(0x" + Integer.toHexString(primitive) + ',' + size + ')';
    }
}
