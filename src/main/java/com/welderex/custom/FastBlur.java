/*
 * Blurs a bitmap in two separable passes using a sliding window of radius pixels on each side,
 * weighted in a triangle that peaks at the centre. The horizontal pass reads packed ARGB pixels
 * and writes per-channel results into three layer arrays. The vertical pass reads those layers and
 * writes the final colours back into the pixel array. Running sums are updated incrementally as
 * the window slides, so each pixel costs a constant number of steps whatever the radius. The alpha
 * channel of each pixel is kept unchanged.
 */
package com.welderex.custom;

import android.graphics.Bitmap;

public class FastBlur {
    /**
     * With canReuseInBitmap true, sentBitmap itself is overwritten, so it must be mutable for the
     * final setPixels call. Otherwise a mutable copy is blurred and the input is left as it was.
     */
    public static Bitmap boxBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        // Use safe copy only if required
        Bitmap targetBitmap = canReuseInBitmap
                ? sentBitmap
                : sentBitmap.copy(sentBitmap.getConfig(), true);

        // A radius below 1 yields null rather than a bitmap, so callers must check the result.
        if (radius < 1) {
            return null;
        }

        int width = targetBitmap.getWidth();
        int height = targetBitmap.getHeight();
        int bitmapLength = width * height;

        int[] pixels = new int[bitmapLength];
        targetBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int maxX = width - 1;
        int maxY = height - 1;
        int boxSize = 2 * radius + 1;

        int[] redLayer = new int[bitmapLength];
        int[] greenLayer = new int[bitmapLength];
        int[] blueLayer = new int[bitmapLength];

        // Shared by both passes and sized to the larger dimension. It holds column indices in the
        // first pass and row offsets in the second.
        int[] yValueCache = new int[Math.max(width, height)];

        // (boxSize + 1) >> 1 equals radius + 1, and squaring it gives the total of the triangular
        // weights. For radius 2 the weights are 1,2,3,2,1, summing to 9.
        int divisor = (boxSize + 1) >> 1;
        divisor *= divisor;
        // Each weighted channel sum is at most 255 times the divisor, so every sum is a valid
        // index. For radius 2 the table has 2304 entries, and entry 2295 holds 255.
        int[] divisionLookup = new int[256 * divisor];

        for (int i = 0; i < divisionLookup.length; i++) {
            divisionLookup[i] = i / divisor;
        }

        // A ring of boxSize slots holding the RGB values currently inside the window. stackPointer
        // marks the centre slot.
        int[][] blurStack = new int[boxSize][3];

        int stackIndex, stackPointer;
        int[] currentStack;
        int redSum, greenSum, blueSum;
        int redInSum, greenInSum, blueInSum;
        int redOutSum, greenOutSum, blueOutSum;
        int radiusPlusOne = radius + 1;

        int sourceIndex = 0;
        int destIndex = 0;

        // Horizontal blur pass
        for (int y = 0; y < height; y++) {
            redInSum = greenInSum = blueInSum = 0;
            redOutSum = greenOutSum = blueOutSum = 0;
            redSum = greenSum = blueSum = 0;

            for (int i = -radius; i <= radius; i++) {
                // At the start of each row, sourceIndex points to the row's first pixel. Clamping
                // i to 0..maxX makes the window repeat the edge pixel past the left border.
                int pixelColor = pixels[sourceIndex + Math.min(maxX, Math.max(i, 0))];
                currentStack = blurStack[i + radius];

                currentStack[0] = (pixelColor & 0xff0000) >> 16;
                currentStack[1] = (pixelColor & 0x00ff00) >> 8;
                currentStack[2] = (pixelColor & 0x0000ff);

                // The weight falls from radius + 1 at the centre to 1 at the window ends.
                int retentionCoefficient = radiusPlusOne - Math.abs(i);
                redSum += currentStack[0] * retentionCoefficient;
                greenSum += currentStack[1] * retentionCoefficient;
                blueSum += currentStack[2] * retentionCoefficient;

                // The in-sums cover the centre and the pixels to its left; the out-sums cover the
                // pixels to its right. Together they let the weighted sum shift by one step with
                // two additions.
                if (i <= 0) {
                    redInSum += currentStack[0];
                    greenInSum += currentStack[1];
                    blueInSum += currentStack[2];
                } else {
                    redOutSum += currentStack[0];
                    greenOutSum += currentStack[1];
                    blueOutSum += currentStack[2];
                }
            }

            // After priming, the window's centre pixel sits in slot radius.
            stackPointer = radius;

            for (int x = 0; x < width; x++) {
                redLayer[sourceIndex] = divisionLookup[redSum];
                greenLayer[sourceIndex] = divisionLookup[greenSum];
                blueLayer[sourceIndex] = divisionLookup[blueSum];

                redSum -= redInSum;
                greenSum -= greenInSum;
                blueSum -= blueInSum;

                // This selects the slot holding the pixel leaving the window on the left. That
                // slot is then reused for the pixel entering on the right.
                stackIndex = (stackPointer - radius + boxSize) % boxSize;
                currentStack = blurStack[stackIndex];

                redInSum -= currentStack[0];
                greenInSum -= currentStack[1];
                blueInSum -= currentStack[2];

                if (y == 0) {
                    // Computed only on the first row and reused for every later row. The index is
                    // clamped to maxX, so the right edge pixel repeats.
                    yValueCache[x] = Math.min(x + radius + 1, maxX);
                }

                // destIndex stays at the current row's start throughout this pass, so adding the
                // cached column index addresses the pixel entering the window.
                int nextPixel = pixels[destIndex + yValueCache[x]];

                currentStack[0] = (nextPixel & 0xff0000) >> 16;
                currentStack[1] = (nextPixel & 0x00ff00) >> 8;
                currentStack[2] = (nextPixel & 0x0000ff);

                redOutSum += currentStack[0];
                greenOutSum += currentStack[1];
                blueOutSum += currentStack[2];

                redSum += redOutSum;
                greenSum += greenOutSum;
                blueSum += blueOutSum;

                // Advancing the centre moves one pixel from the right half to the left half. The
                // pixel is therefore added to the in-sums and removed from the out-sums.
                stackPointer = (stackPointer + 1) % boxSize;
                currentStack = blurStack[stackPointer % boxSize];

                redInSum += currentStack[0];
                greenInSum += currentStack[1];
                blueInSum += currentStack[2];

                redOutSum -= currentStack[0];
                greenOutSum -= currentStack[1];
                blueOutSum -= currentStack[2];

                sourceIndex++;
            }

            destIndex += width;
        }

        // Vertical blur pass
        for (int x = 0; x < width; x++) {
            redInSum = greenInSum = blueInSum = 0;
            redOutSum = greenOutSum = blueOutSum = 0;
            redSum = greenSum = blueSum = 0;

            // The offset starts radius rows above row 0. Max(0, …) then clamps those rows to row
            // 0, so the top edge repeats.
            int yOffset = -radius * width;

            for (int i = -radius; i <= radius; i++) {
                destIndex = Math.max(0, yOffset) + x;

                currentStack = blurStack[i + radius];
                currentStack[0] = redLayer[destIndex];
                currentStack[1] = greenLayer[destIndex];
                currentStack[2] = blueLayer[destIndex];

                int retentionCoefficient = radiusPlusOne - Math.abs(i);
                redSum += redLayer[destIndex] * retentionCoefficient;
                greenSum += greenLayer[destIndex] * retentionCoefficient;
                blueSum += blueLayer[destIndex] * retentionCoefficient;

                if (i <= 0) {
                    redInSum += currentStack[0];
                    greenInSum += currentStack[1];
                    blueInSum += currentStack[2];
                } else {
                    redOutSum += currentStack[0];
                    greenOutSum += currentStack[1];
                    blueOutSum += currentStack[2];
                }

                // Stopping the advance at maxY holds later samples on the last row. With height 3
                // and radius 3, both i = 2 and i = 3 read row 2.
                if (i < maxY) {
                    yOffset += width;
                }
            }

            destIndex = x;
            stackPointer = radius;

            for (int y = 0; y < height; y++) {
                // The original alpha byte is kept, and the blurred RGB channels are packed beneath
                // it.
                pixels[destIndex] =
                        (pixels[destIndex] & 0xFF000000)
                                | (divisionLookup[redSum] << 16)
                                | (divisionLookup[greenSum] << 8)
                                | divisionLookup[blueSum];

                redSum -= redInSum;
                greenSum -= greenInSum;
                blueSum -= blueInSum;

                stackIndex = (stackPointer - radius + boxSize) % boxSize;
                currentStack = blurStack[stackIndex];

                redInSum -= currentStack[0];
                greenInSum -= currentStack[1];
                blueInSum -= currentStack[2];

                if (x == 0) {
                    // Overwrites the first pass's column indices with row offsets, already
                    // multiplied by width and clamped to the last row. Computed once, on column 0.
                    yValueCache[y] = Math.min(y + radiusPlusOne, maxY) * width;
                }

                int nextPixelIndex = yValueCache[y] + x;

                currentStack[0] = redLayer[nextPixelIndex];
                currentStack[1] = greenLayer[nextPixelIndex];
                currentStack[2] = blueLayer[nextPixelIndex];

                redOutSum += currentStack[0];
                greenOutSum += currentStack[1];
                blueOutSum += currentStack[2];

                redSum += redOutSum;
                greenSum += greenOutSum;
                blueSum += blueOutSum;

                stackPointer = (stackPointer + 1) % boxSize;
                currentStack = blurStack[stackPointer];

                redInSum += currentStack[0];
                greenInSum += currentStack[1];
                blueInSum += currentStack[2];

                redOutSum -= currentStack[0];
                greenOutSum -= currentStack[1];
                blueOutSum -= currentStack[2];

                destIndex += width;
            }
        }

        // Commit blurred pixels to the target bitmap
        targetBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return targetBitmap;
    }
}
