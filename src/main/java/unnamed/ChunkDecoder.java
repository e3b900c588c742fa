package unnamed;

/**
 * Accepts input values 32–63 unchanged and 64–94 shifted down by 64, and anything else fails. Each
 * full group of four values becomes up to three chars through decodeGroup.
 */
public final class ChunkDecoder implements ResultCallback4 {

    @Override
    public void onResult(EncoderContext request) {
        StringBuilder remainder = new StringBuilder();
        boolean reading = true;
        while (request.hasRemaining() && reading) {
            int value = request.readValue();
            if (value >= 32 && value <= 63) {
                remainder.append((char) value);
            } else if (value < 64 || value > 94) {
                AppHelper.checkChar((char) value);
                throw null;
            } else {
                // For example, 65 becomes 1, while 40 stays 40.
                remainder.append((char) (value - 64));
            }
            request.position++;
            if (remainder.length() >= 4) {
                String group = decodeGroup(remainder, 0);
                request.output.append(group);
                remainder.delete(0, 4);
                // Reading stops after a group once fewer than four input values remain, and the
                // block below handles the tail.
                if (AppHelper.available(request.input, request.position, 4) != 4) {
                    request.state = 0;
                    reading = false;
                }
            }
        }
        // Value 31 is appended as a terminator, so the tail holds at least one value from here on.
        remainder.append((char) 31);
        try {
            int len = remainder.length();
            if (len == 0) return;
            if (len == 1) {
                request.flushTail();
                int available = request.buffer.limit - request.getOffset();
                int padding = request.getPadding();
                if (padding > available) {
                    request.setOffset(request.getOffset() + 1);
                    available = request.buffer.limit - request.getOffset();
                }
                if (padding <= available && available <= 2) return;
            }
            if (len > 4) throw new IllegalStateException("Count must not exceed 4");
            // padCount is the number of tail values, excluding the terminator.
            int padCount = len - 1;
            String result = decodeGroup(remainder, 0);
            boolean isEmpty = !request.hasRemaining() && padCount <= 2;
            if (padCount <= 2) {
                request.setOffset(request.getOffset() + padCount);
                if (request.buffer.limit - request.getOffset() >= 3) {
                    request.setOffset(request.getOffset() + result.length());
                    isEmpty = false;
                }
            }
            if (isEmpty) {
                request.buffer = null;
                request.position -= padCount;
            } else {
                request.output.append(result);
            }
        } finally {
            // state is reset to 0 on every exit, including the early returns and thrown
            // exceptions.
            request.state = 0;
        }
    }

    // Packs up to four 6-bit values into up to three bytes
    public static String decodeGroup(CharSequence chunk, int start) {
        int len = chunk.length() - start;
        if (len == 0) throw new IllegalStateException("StringBuilder must not be empty");
        char a = chunk.charAt(start);
        char b = len >= 2 ? chunk.charAt(start + 1) : 0;
        char c = len >= 3 ? chunk.charAt(start + 2) : 0;
        char d = len >= 4 ? chunk.charAt(start + 3) : 0;
        // For example, a=1, b=2, c=3, d=4 gives 0x0420C4, so hi=4, mid=32 and lo=196.
        int combined = (d) + (c << 6) + (b << 12) + (a << 18);
        char hi = (char) ((combined >> 16) & 255);
        char mid = (char) ((combined >> 8) & 255);
        char lo = (char) (combined & 255);
        StringBuilder builder = new StringBuilder(3);
        builder.append(hi);
        // One value yields one char, two yield two, and three or four yield three.
        if (len >= 2) builder.append(mid);
        if (len >= 3) builder.append(lo);
        return builder.toString();
    }
}
