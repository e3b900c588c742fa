/*
 * Builds the canonical coefficient array once, in the constructor, so that the first element is
 * the leading coefficient. Example: {0, 0, 3, 1} becomes {3, 1}, and {0, 0} becomes {0}.
 */
package unnamed;

/**
 * A polynomial over a {@link GaloisField}, with coefficients from the highest degree down.
 * Leading zero coefficients are trimmed, except for the zero polynomial itself.
 */
public final class Polynomial {
    public final GaloisField field;
    public final int[] coefficients;

    public Polynomial(GaloisField field, int[] coefficients) {
        // An empty array has no canonical form and is rejected.
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        int length = coefficients.length;
        if (length > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < length && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == length) {
                this.coefficients = new int[]{0};
            } else {
                this.coefficients = new int[length - firstNonZero];
                System.arraycopy(coefficients, firstNonZero, this.coefficients, 0, this.coefficients.length);
            }
        } else {
            // When nothing is trimmed, the caller's array is kept rather than copied, so it must
            // not be changed afterwards.
            this.coefficients = coefficients;
        }
    }
}
