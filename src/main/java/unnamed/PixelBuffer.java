/*
 * Holds a fixed number of byte blocks and expands them into a two-dimensional byte image, widening
 * each byte horizontally and stacking rows from the bottom up. currentIndex starts at -1, so
 * current() fails until a caller sets it.
 */
package unnamed;

import java.lang.reflect.Array;

public final class PixelBuffer {
    public final Block[] blocks;
    public final int unitWidth;
    public final int blockCount;
    public int currentIndex;

    public PixelBuffer(int count, int height) {
        blocks = new Block[count];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new Block((height + 4) * 17 + 1);
        }
        // This is 17 * height; for height 2 that is 34, while each block above is created with (2
        // + 4) * 17 + 1 = 103.
        unitWidth = (height * 16) + height;
        blockCount = count;
        currentIndex = -1;
    }

    public Block current() {
        return blocks[currentIndex];
    }

    public byte[][] expand(int pixelCount, int dimension) {
        // Every row is later replaced by an array of length values.length * pixelCount, so only
        // the row count given here is kept.
        byte[][] result = (byte[][]) Array.newInstance(byte.class, dimension * blockCount, pixelCount * unitWidth);
        int totalRows = dimension * blockCount;
        for (int row = 0; row < totalRows; row++) {
            byte[][] rows = result;
            // Row 0 goes to the last slot: with dimension 2 and three blocks, rows 0 and 1 come
            // from block 0 and land in slots 5 and 4, and block 2 fills slots 1 and 0.
            int top = rows.length - row - 1;
            Block block = blocks[row / dimension];
            byte[] data = block.values;
            byte[] expanded = new byte[data.length * pixelCount];
            for (int col = 0; col < expanded.length; col++) {
                byte[] arr = block.values;
                // Each byte repeats pixelCount times: with pixelCount 3, values [a, b] become [a,
                // a, a, b, b, b].
                expanded[col] = arr[col / pixelCount];
            }
            rows[top] = expanded;
        }
        return result;
    }
}
