/*
 * Writes GIF image data for one image's palette indices. Output is the minimum code size byte,
 * then LZW codes packed least-significant bit first into sub-blocks of up to 254 bytes, each led
 * by a length byte, then a zero terminator. compress finds known strings through an open-addressed
 * table keyed on prefix code and next pixel. output packs each code at the current width and
 * widens it as the table grows, and a clear code resets the table once 4096 codes are used.
 */
package com.caltavia.gifcam;

import java.io.IOException;
import java.io.OutputStream;

// LZW compressor for GIF image data, written out as data sub-blocks
class LZWEncoder {
    byte[] accumBuffer;
    int accumCount;
    int clearCode;
    int codeSize;
    int curAccum;
    int curBits;
    int endCode;
    int freeCode;
    int initCodeSize;
    int maxBits = 12, maxCode, maxMaxCode = 4096;
    /**
     * hashTable holds each entry's key and codeTable its code in the same slot; -1 marks an empty
     * slot.
     */
    int[] hashTable = new int[5003], codeTable = new int[5003];
    int hashSize = 5003;
    boolean clearFlag = false;
    /**
     * masks[n] has the low n bits set and keeps only the pending bits of curAccum.
     */
    int[] masks = {0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191,
            16383, 32767, 65535};
    private int height, width;
    private byte[] pixels;
    private int minCodeSize;
    private int pixelIndex;
    private int remaining;

    LZWEncoder(int imageWidth, int imageHeight, byte[] indexedPixels, int colorDepth) {
        width = imageWidth;
        height = imageHeight;
        pixels = indexedPixels;

        // GIF needs a minimum code size of at least 2, so 1-bit images still use 2.
        minCodeSize = Math.max(2, colorDepth);

        accumBuffer = new byte[256];
    }

    private int nextPixel() {
        if (remaining == 0)
            return -1;

        --remaining;
        return pixels[pixelIndex++] & 255;
    }

    final int maxCode(int n_bits) {
        return (1 << n_bits) - 1;
    }

    void charOut(byte c, OutputStream outs) throws IOException {
        accumBuffer[accumCount++] = c;

        if (accumCount >= 254)
            flushChar(outs);
    }

    void compress(int init_bits, OutputStream outs) throws IOException {
        int fcode, ent, c, disp;
        initCodeSize = init_bits;
        clearFlag = false;
        codeSize = initCodeSize;
        maxCode = maxCode(initCodeSize);
        // For a minimum code size of 8, init_bits is 9, giving clear 256, end 257 and a first free
        // code of 258.
        clearCode = 1 << (initCodeSize - 1);
        endCode = clearCode + 1;
        freeCode = clearCode + 2;
        accumCount = 0;
        ent = nextPixel();
        int hshift = 0;

        // The loop runs four times for 5003 (5003, 10006, 20012, 40024), so hshift ends at 4. (c
        // << 4) ^ ent then stays below 4096, inside the table.
        for (fcode = hashSize; fcode < 65536; fcode *= 2)
            ++hshift;

        hshift = 8 - hshift;
        int hsize_reg = hashSize;
        clearHash(hsize_reg);
        output(clearCode, outs);

        outer_loop:
        while ((c = nextPixel()) != -1) {
            // The key puts the pixel above the 12 bits of the prefix code.
            fcode = (c << maxBits) + ent;
            int i = (c << hshift) ^ ent;

            if (hashTable[i] == fcode) {
                ent = codeTable[i];
                continue;
            } else if (hashTable[i] >= 0) {
                // secondary probe through the hash table
                disp = hsize_reg - i;

                // A step of 5003 from slot 0 would wrap back to slot 0, so the step becomes 1.
                if (i == 0)
                    disp = 1;

                do {
                    if ((i -= disp) < 0)
                        i += hsize_reg;

                    if (hashTable[i] == fcode) {
                        ent = codeTable[i];
                        continue outer_loop;
                    }
                } while (hashTable[i] >= 0);
            }

            // With no match, the prefix is emitted and a new string starts at this pixel.
            output(ent, outs);
            ent = c;

            if (freeCode < maxMaxCode) {
                codeTable[i] = freeCode++;
                hashTable[i] = fcode;
            } else
                clearBlock(outs);
        }

        output(ent, outs);
        output(endCode, outs);
    }

    void clearBlock(OutputStream outs) throws IOException {
        clearHash(hashSize);
        freeCode = clearCode + 2;
        clearFlag = true;
        output(clearCode, outs);
    }

    void clearHash(int hsize) {
        for (int i = 0; i < hsize; ++i)
            hashTable[i] = -1;
    }

    void output(int code, OutputStream outs) throws IOException {
        curAccum &= masks[curBits];

        if (curBits > 0)
            curAccum |= (code << curBits);
        else
            curAccum = code;

        curBits += codeSize;

        while (curBits >= 8) {
            charOut((byte) (curAccum & 0xff), outs);
            curAccum >>= 8;
            curBits -= 8;
        }

        // Width grows once freeCode passes maxCode, for example from 9 to 10 bits at 512. At 12
        // bits maxCode becomes 4096, which freeCode never exceeds, so width stops there.
        if (freeCode > maxCode || clearFlag) {
            if (clearFlag) {
                maxCode = maxCode(codeSize = initCodeSize);
                clearFlag = false;
            } else {
                ++codeSize;
                maxCode = (codeSize == maxBits) ? maxMaxCode : maxCode(codeSize);
            }
        }

        // The end code flushes the last partial byte and whatever is left in the block.
        if (code == endCode) {
            while (curBits > 0) {
                charOut((byte) (curAccum & 0xff), outs);
                curAccum >>= 8;
                curBits -= 8;
            }

            flushChar(outs);
        }
    }

    void encode(OutputStream os) throws IOException {
        os.write(minCodeSize);
        remaining = width * height;
        pixelIndex = 0;
        compress(minCodeSize + 1, os);
        // A zero-length sub-block ends the image data.
        os.write(0);
    }

    void flushChar(OutputStream outs) throws IOException {
        if (accumCount > 0) {
            outs.write(accumCount);
            outs.write(accumBuffer, 0, accumCount);
            accumCount = 0;
        }
    }
}
