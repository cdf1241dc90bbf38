/*
 * Reduces a buffer of packed 3-byte pixels to a 256-colour palette by training 256 neurons as a
 * self-organizing map, reading the bytes at offsets 0, 1 and 2 as b, g and r. quantize runs the
 * required order: learn trains in colour values shifted left by 4, unbias shifts them back and
 * stores each neuron's slot in element 3, buildNetindex sorts by green and fills colorIndex, and
 * getColormap emits the palette. searchIndex depends on that sort and on colorIndex, so it gives
 * meaningful results only after quantize.
 */
package com.caltavia.gifcam;

class ColorQuantizer {

    // --- Construction parameters ---
    protected byte[] pixels;
    /**
     * Used as a byte length, not a pixel count: learn divides it by 3 to get pixels and wraps the
     * read position by it.
     */
    protected int pixelCount;
    protected int sampleFactor;

    // --- NeuQuant internal state ---
    protected int[][] neurons;
    /**
     * Indexed by green value 0–255: the sorted neuron position where searchIndex starts scanning.
     */
    protected int[] colorIndex = new int[256];
    protected int[] bias = new int[256];
    protected int[] frequency = new int[256];
    /**
     * Sized 32 because the neighbour radius starts at 32 and only shrinks.
     */
    protected int[] radiusPowers = new int[32];
    protected int adjustFactor;

    public ColorQuantizer(byte[] pixels, int pixelCount, int sampleFactor) {
        this.pixels = pixels;
        this.pixelCount = pixelCount;
        this.sampleFactor = sampleFactor;

        neurons = new int[256][];

        for (int i = 0; i < 256; ++i) {
            neurons[i] = new int[4];
            // (i << 12) / 256 is i * 16, so the neurons start along the gray line in shifted
            // precision; neuron 10 starts at 160, which is 10 << 4.
            int v = (i << 12) / 256;
            neurons[i][0] = neurons[i][1] = neurons[i][2] = v;
            frequency[i] = 256;
            bias[i] = 0;
        }
    }

    public byte[] getColormap() {
        byte[] colormap = new byte[3 * 256];
        int[] index = new int[256];

        for (int i = 0; i < 256; ++i) {
            // Element 3 travels with each neuron through the sort, so this inverts it and palette
            // entry i comes from the neuron that unbias numbered i, matching the values
            // searchIndex returns.
            index[neurons[i][3]] = i;
        }

        int k = 0;
        for (int i = 0; i < 256; ++i) {
            int j = index[i];
            colormap[k++] = (byte) (neurons[j][0]);
            colormap[k++] = (byte) (neurons[j][1]);
            colormap[k++] = (byte) (neurons[j][2]);
        }

        return colormap;
    }

    public int searchIndex(int b, int g, int r) {
        // Neurons are sorted by green, so i scans upward and j downward from the start point,
        // using Manhattan distance.
        int i = colorIndex[g];
        int j = i - 1;
        int bestindex = -1;
        // 1000 is above the largest distance between 0–255 colours, 3 * 255 = 765, so the first
        // neuron examined always becomes the best.
        int bestdist = 1000;

        while ((i < 256) || (j >= 0)) {
            if (i < 256) {
                int[] p = neurons[i];
                int dist = p[1] - g;
                // Green difference alone is a lower bound for every later neuron in this
                // direction, so once it reaches bestdist the upward scan stops.
                if (dist >= bestdist) {
                    i = 256;
                } else {
                    ++i;
                    if (dist < 0) {
                        dist = -dist;
                    }
                    int a = p[0] - b;
                    if (a < 0) {
                        a = -a;
                    }
                    dist += a;
                    // The red term is added only while the partial sum can still beat the best.
                    if (dist < bestdist) {
                        a = p[2] - r;
                        if (a < 0) {
                            a = -a;
                        }
                        dist += a;

                        if (dist < bestdist) {
                            bestdist = dist;
                            bestindex = p[3];
                        }
                    }
                }
            }

            if (j >= 0) {
                int[] p = neurons[j];
                int dist = g - p[1];
                if (dist >= bestdist) {
                    j = -1;
                } else {
                    j--;
                    if (dist < 0) {
                        dist = -dist;
                    }
                    int a = p[0] - b;
                    if (a < 0) {
                        a = -a;
                    }
                    dist += a;
                    if (dist < bestdist) {
                        a = p[2] - r;
                        if (a < 0) {
                            a = -a;
                        }
                        dist += a;

                        if (dist < bestdist) {
                            bestdist = dist;
                            bestindex = p[3];
                        }
                    }
                }
            }
        }

        return bestindex;
    }

    /**
     * Selection sort by green that swaps all four elements, so the palette slot stays with its
     * colour. For green 0 on neurons 0–3 and green 5 on neuron 4, the step at i = 4 sets
     * colorIndex[0] to (0 + 4) >> 1 = 2 and colorIndex[1..4] to 4.
     */
    public void buildNetindex() {
        int previouscol = 0;
        int startpos = 0;

        for (int i = 0; i < 256; ++i) {
            int[] p = neurons[i];
            int smallpos = i;
            int smallval = p[1];

            for (int j = i + 1; j < 256; ++j) {
                int[] p1 = neurons[j];
                if (p1[1] < smallval) {
                    smallpos = j;
                    smallval = p1[1];
                }
            }

            int[] p1 = neurons[smallpos];
            if (i != smallpos) {
                int j = p1[0];
                p1[0] = p[0];
                p[0] = j;
                j = p1[1];
                p1[1] = p[1];
                p[1] = j;
                j = p1[2];
                p1[2] = p[2];
                p[2] = j;
                j = p1[3];
                p1[3] = p[3];
                p[3] = j;
            }

            if (smallval != previouscol) {
                colorIndex[previouscol] = (startpos + i) >> 1;
                for (int j = previouscol + 1; j < smallval; ++j) {
                    colorIndex[j] = i;
                }
                previouscol = smallval;
                startpos = i;
            }
        }

        // Closes the last run of equal greens and points every larger green at the final neuron.
        colorIndex[previouscol] = (startpos + 255) >> 1;
        for (int j = previouscol + 1; j < 256; ++j) {
            colorIndex[j] = 255;
        }
    }

    protected void moveNeuron(int alpha, int i, int b, int g, int r) {
        int[] n = neurons[i];
        // Moves the neuron by alpha/1024 of the gap; with n = 1600, b = 800 and alpha = 512, the
        // result is 1600 − 800 * 512 / 1024 = 1200.
        n[0] -= (n[0] - b) * alpha / 1024;
        n[1] -= (n[1] - g) * alpha / 1024;
        n[2] -= (n[2] - r) * alpha / 1024;
    }

    /**
     * Returns the winner after bias, not the plain nearest. The plain winner gains 64 frequency
     * and loses 65536 bias, so bias >> 12 adds 16 to its biased distance and spreads wins over
     * neurons. Frequency starts at 256, and 256 >> 10 is 0, so the decay term stays at zero until
     * a neuron's frequency reaches 1024.
     */
    protected int findNearest(int b, int g, int r) {
        int bestd = Integer.MAX_VALUE;
        int bestbiasd = bestd;
        int bestpos = -1;
        int bestbiaspos = bestpos;

        for (int i = 0; i < 256; ++i) {
            int[] n = neurons[i];

            int dist = n[0] - b;
            if (dist < 0) {
                dist = -dist;
            }

            int a = n[1] - g;
            if (a < 0) {
                a = -a;
            }
            dist += a;

            a = n[2] - r;
            if (a < 0) {
                a = -a;
            }
            dist += a;

            if (dist < bestd) {
                bestd = dist;
                bestpos = i;
            }

            int biasdist = dist - ((bias[i]) >> (12));
            if (biasdist < bestbiasd) {
                bestbiasd = biasdist;
                bestbiaspos = i;
            }

            int betafreq = (frequency[i] >> 10);
            frequency[i] -= betafreq;
            bias[i] += (betafreq << 10);
        }

        frequency[bestpos] += 64;
        bias[bestpos] -= 65536;

        return bestbiaspos;
    }

    /**
     * Pulls neighbours by array position, not by colour, with weight radiusPowers[m] / 262144, and
     * m grows with distance from i. Clamping lo and hi to −1 and 256 stops each side at the array
     * end; for i = 0 and rad = 3, only neurons 1 and 2 move.
     */
    protected void alterNeighbours(int rad, int i, int b, int g, int r) {
        int lo = i - rad;
        if (lo < -1) {
            lo = -1;
        }

        int hi = i + rad;
        if (hi > 256) {
            hi = 256;
        }

        int j = i + 1;
        int k = i - 1;
        int m = 1;

        while ((j < hi) || (k > lo)) {
            int a = radiusPowers[m++];

            if (j < hi) {
                int[] p = neurons[j++];
                try {
                    p[0] -= (a * (p[0] - b)) / 262144;
                    p[1] -= (a * (p[1] - g)) / 262144;
                    p[2] -= (a * (p[2] - r)) / 262144;
                } catch (Exception e) {
                }
            }

            if (k > lo) {
                int[] p = neurons[k--];
                try {
                    p[0] -= (a * (p[0] - b)) / 262144;
                    p[1] -= (a * (p[1] - g)) / 262144;
                    p[2] -= (a * (p[2] - r)) / 262144;
                } catch (Exception e) {
                }
            }
        }

    }

    public void learn() {
        // Small buffers are read byte-triple by byte-triple with no sampling.
        if (pixelCount < 1509) {
            sampleFactor = 1;
        }
        // A larger sampleFactor slows alpha decay; sampleFactor 10 gives 33, so alpha loses 1/33
        // per decay.
        adjustFactor = 30 + (sampleFactor - 1) / 3;
        byte[] p = this.pixels;
        int lengthcount = pixelCount;
        int samplepixels = pixelCount / (3 * sampleFactor);
        // Decay happens about every hundredth of the samples; 30000 bytes at factor 10 give 1000
        // samples and delta 10.
        int delta = samplepixels / 100;

        for (int i = 0; i < 32; ++i) {
            // At i = 0 this gives 256 * 1024 = 262144, a full-strength weight, and at i = 31 it
            // gives 15 * 1024.
            radiusPowers[i] = 1024 * (256 * ((1024 - i * i)) / 1024);
        }

        int step;
        if (pixelCount < 1509) {
            step = 3;
        } else if ((pixelCount % 499) != 0) {
            step = 3 * 499;
        } else if ((pixelCount % 491) != 0) {
            step = 3 * 491;
        } else if ((pixelCount % 487) != 0) {
            step = 3 * 487;
        } else {
            step = 3 * 503;
        }

        int alpha = 1024;
        int radius = 2048;
        // The radius is kept ×64; 2048 >> 6 gives the starting rad of 32.
        int rad = 32;

        int pos = 0;
        for (int i = 0; i < samplepixels; ) {
            // Read three bytes and scale them to the internal precision
            int b = (p[pos + 0] & 0xff) << 4;
            int g = (p[pos + 1] & 0xff) << 4;
            int r = (p[pos + 2] & 0xff) << 4;

            int j = findNearest(b, g, r);
            moveNeuron(alpha, j, b, g, r);

            if (rad != 0) {
                alterNeighbours(rad, j, b, g, r);
            }

            pos += step;
            if (pos >= lengthcount) {
                // Wraps to a later offset in the buffer, not back to 0.
                pos -= pixelCount;
            }

            // Fewer than 100 samples give delta 0, and 1 avoids a modulo by zero and decays after
            // every sample.
            if (delta == 0) {
                delta = 1;
            }
            if (++i % delta == 0) {
                alpha -= alpha / adjustFactor;
                radius -= radius / 30;
                rad = radius >> 6;
                // A radius of 1 or less turns neighbour updates off.
                if (rad <= 1) {
                    rad = 0;
                }

                for (j = 0; j < rad; ++j) {
                    // Example: rad = 4 and alpha = 1024 give, for j = 1, 1024 * (15 * 256 / 16) =
                    // 245760, about 0.94 of full weight.
                    radiusPowers[j] = alpha * (((rad * rad - j * j) * 256) / (rad * rad));
                }
            }
        }
    }

    public byte[] quantize() {
        learn();
        unbias();
        buildNetindex();
        return getColormap();
    }

    /**
     * Shifts right by 4 to undo the training precision and numbers each neuron before the sort.
     */
    public void unbias() {
        for (int i = 0; i < 256; ++i) {
            neurons[i][0] >>= 4;
            neurons[i][1] >>= 4;
            neurons[i][2] >>= 4;
            neurons[i][3] = i;
        }
    }
}
