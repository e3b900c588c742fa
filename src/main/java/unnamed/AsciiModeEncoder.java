package unnamed;

/**
 * Encodes in ASCII mode, packing pairs of digits into single codewords.
 */
public final class AsciiModeEncoder implements ResultCallback4 {

	@Override
	public void onResult(EncodingState context) {
		CharSequence msg = context.message;
		int pos = context.position;
		int length = msg.length();
		int d;
		if (pos < length) {
			char ch = msg.charAt(pos);
			d = 0;
			// Counts the run of consecutive digits starting at the current position.
			while (AppHelper.isDigit(ch) && pos < length) {
				d++;
				if (++pos < length) {
					ch = msg.charAt(pos);
				}
			}
		} else {
			d = 0;
		}

		// Example: "42" becomes codeword 130 + 42 = 172 and uses two characters.
		if (d >= 2) {
			// two digits fit into one codeword
			int c1 = context.message.charAt(context.position);
			int c2 = context.message.charAt(context.position + 1);
			if (!AppHelper.isDigit((char) c1) || !AppHelper.isDigit((char) c2)) {
				throw new IllegalArgumentException(
						"not digits: " + (char) c1 + (char) c2);
			}
			// 48 is the code of '0'.
			c1 -= 48;
			c2 -= 48;
			context.codewords.append((char) (c2 + c1 * 10 + 130));
			context.position += 2;
			return;
		}

		int c = context.currentChar();
		int newMode = AppHelper.encodingMode(context.message, context.position, 0);
		// A mode change writes only the latch codeword and leaves the position in place, so the
		// new mode encodes the current character.
		if (newMode != 0) {
			// latch to the mode chosen by the look-ahead
			switch (newMode) {
				case 1:
					context.codewords.append('\u00e6');
					context.newMode = 1;
					break;
				case 2:
					context.codewords.append('\u00ef');
					context.newMode = 2;
					break;
				case 3:
					context.codewords.append('\u00ee');
					context.newMode = 3;
					break;
				case 4:
					context.codewords.append('\u00f0');
					context.newMode = 4;
					break;
				case 5:
					context.codewords.append('\u00e7');
					context.newMode = 5;
					break;
				default:
					throw new IllegalStateException("Illegal mode: " + newMode);
			}
		} else if (AppHelper.isExtended((char) c)) {
			// Characters above 127 get a shift codeword, then their value minus 128, plus one.
			// Example: 200 becomes 73.
			context.codewords.append('\u00eb');
			c -= 128;
			context.codewords.append((char) (c + 1));
			context.position++;
		} else {
			// Plain characters are written as their value plus one.
			context.codewords.append((char) (c + 1));
			context.position++;
		}
	}
}
