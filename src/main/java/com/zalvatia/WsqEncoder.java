/*
 * Compresses 8-bit gray pixels into a WSQ byte stream, and separately reads the PPI back out of
 * one. encode normalises the pixels into doubles and splits the 20 tree nodes in place, parents
 * first. It then derives the 60 subband rectangles, picks bin widths in binWidths, and writes the
 * header segments. After those come up to three Huffman blocks, built by symbols, huffmanBlock and
 * codeLengths. PARENT, QUADRANT, the inversion masks, SUBBANDS and BLOCKS fix the layout that
 * quadrant, binWidths and symbols all share. Every write goes through segment, marker, short16 and
 * BitWriter in big-endian order.
 */
package com.zalvatia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * WSQ encoder after the FBI's WSQ Gray-scale Fingerprint Image Compression Specification
 * (IAFIS-IC-0110): the image is normalised, split into 64 subbands by a five-level wavelet packet
 * decomposition with the 9/7 filter pair, scalar quantized with bin widths chosen for the asked bit
 * rate, and Huffman coded in three blocks.
 */
final class WsqEncoder {

    /**
     * Two-byte marker codes; segment writes a marker followed by a big-endian length that counts
     * its own two bytes.
     */
    private static final int SOI = 0xffa0, EOI = 0xffa1, SOF = 0xffa2, SOB = 0xffa3, DTT = 0xffa4, DQT = 0xffa5,
            DHT = 0xffa6, COM = 0xffa8;

    /** Analysis lowpass (9 taps) and highpass (7 taps), both symmetric: the centre tap first. */
    private static final double[] LOWPASS = {0.852698679009403, 0.377402855612654, -0.110624404418423,
            -0.023849465019380, 0.037828455506995};
    private static final double[] HIGHPASS = {0.788485616405664, -0.418092273222212, -0.040689417609558,
            0.064538882628938};

    /** Decomposition tree: node n is quadrant QUADRANT[n] (0 top left, 1 top right, 2 bottom left,
     * 3 bottom right) of node PARENT[n]; node 0 is the whole image. */
    private static final int[] PARENT = {-1, 0, 0, 0, 1, 1, 4, 4, 4, 4, 5, 5, 5, 5, 1, 14, 14, 14, 14, 15};
    /**
     * For example, node 6 is quadrant 0 of node 4, node 4 is quadrant 1 of node 1, and node 1 is
     * the top-left quadrant of the image; every PARENT entry is below its own index.
     */
    private static final int[] QUADRANT = {0, 0, 1, 2, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 0, 0, 1, 2, 3, 0};

    /** Nodes whose rows, or columns, are spectrally inverted: highpass half first. */
    private static final int ROWS_INVERTED = bits(2, 4, 7, 9, 11, 13, 16, 18);
    /**
     * Bit n of each mask stands for node n and is tested as (mask >> node & 1).
     */
    private static final int COLUMNS_INVERTED = bits(3, 5, 8, 9, 12, 13, 17, 18);

    /** The 60 coded subbands in stream order, each a node's quadrant as node * 4 + quadrant. */
    private static final int[] SUBBANDS = new int[60];

    /** First subband of each of the three Huffman-coded blocks, and the end. */
    private static final int[] BLOCKS = {0, 19, 52, 60};

    static {
        int k = 0;
        // The four quadrants of node 19 come first, so stream subbands 0-3 are 76 to 79.
        for (int q = 0; q < 4; q++) SUBBANDS[k++] = 19 * 4 + q;
        // Next come nodes 15-18; j starts at 1 because quadrant 0 of node 15 is node 19 itself,
        // which leaves 15 entries.
        for (int j = 1; j < 16; j++) SUBBANDS[k++] = (15 + j / 4) * 4 + j % 4;
        // Then all four quadrants of each of nodes 6 to 9.
        for (int j = 0; j < 16; j++) SUBBANDS[k++] = (6 + j / 4) * 4 + j % 4;
        // Then all four quadrants of each of nodes 10 to 13.
        for (int j = 0; j < 16; j++) SUBBANDS[k++] = (10 + j / 4) * 4 + j % 4;
        // Only quadrant 3 of node 1 is coded directly, because its quadrants 0, 1 and 2 are nodes
        // 14, 4 and 5.
        SUBBANDS[k++] = 4 + 3;
        // Last come the quadrants of nodes 2 and 3; the total is 4 + 15 + 16 + 16 + 1 + 8 = 60,
        // matching the boundaries in BLOCKS.
        for (int j = 0; j < 8; j++) SUBBANDS[k++] = (2 + j / 4) * 4 + j % 4;
    }

    /**
     * Written first in the quantization table; the quantization in symbols does not read it.
     */
    private static final double BIN_CENTER = 0.44;

    private WsqEncoder() {
    }

    private static int bits(int... nodes) {
        int mask = 0;
        for (int node : nodes) mask |= 1 << node;
        return mask;
    }

    /** Region {x, y, width, height} of quadrant q of a node's region; an inverted half comes first. */
    private static int[] quadrant(int[] region, int node, int q) {
        // Unless the node is inverted, the lowpass half takes the extra sample of an odd size:
        // width 7 gives left 4, or 3 when the rows are inverted, matching analyse.
        int left = (ROWS_INVERTED >> node & 1) != 0 ? region[2] / 2 : (region[2] + 1) / 2;
        int top = (COLUMNS_INVERTED >> node & 1) != 0 ? region[3] / 2 : (region[3] + 1) / 2;
        // Quadrants 1 and 3 are the right half, and quadrants 2 and 3 the bottom half.
        return new int[] {region[0] + (q % 2 == 1 ? left : 0), region[1] + (q >= 2 ? top : 0),
                q % 2 == 1 ? region[2] - left : left, q >= 2 ? region[3] - top : top};
    }

    static byte[] encode(byte[] gray, int width, int height, double bitrate, int ppi, String comment) {
        int pixels = width * height;
        // Normalise to about -128..128: subtract the mean, divide by the larger distance to it.
        double sum = 0;
        // min and max start at opposite ends so that the first pixel sets both.
        int min = 255, max = 0;
        for (byte b : gray) {
            int p = b & 0xff;
            sum += p;
            min = Math.min(min, p);
            max = Math.max(max, p);
        }
        // Shift and scale go through scaled, so the values used here are the rounded ones that are
        // written to the frame header (index 2).
        double[] shift = scaled(sum / pixels);
        // The floor of 1 keeps scale positive for a flat image. For mean 100 and pixels 40..220,
        // the larger distance is 120 and scale is about 0.9375.
        double[] scale = scaled(Math.max(1, Math.max(max - shift[2], shift[2] - min)) / 128.0);
        double[] data = new double[pixels];
        for (int i = 0; i < pixels; i++) data[i] = ((gray[i] & 0xff) - shift[2]) / scale[2];

        int[][] regions = new int[20][];
        regions[0] = new int[] {0, 0, width, height};
        for (int node = 0; node < 20; node++) {
            // Since every parent has a lower index, its region is already split when its child is
            // taken from it.
            if (node > 0) regions[node] = quadrant(regions[PARENT[node]], PARENT[node], QUADRANT[node]);
            int[] r = regions[node];
            // Rows are filtered first, then columns, over this node's region only; the results
            // stay in place in data.
            for (int y = 0; y < r[3]; y++) analyse(data, (r[1] + y) * width + r[0], 1, r[2], (ROWS_INVERTED >> node & 1) != 0);
            for (int x = 0; x < r[2]; x++) analyse(data, r[1] * width + r[0] + x, width, r[3], (COLUMNS_INVERTED >> node & 1) != 0);
        }
        int[][] subbands = new int[60][];
        // Each subband's rectangle is a quadrant of its node's region, decoded from node * 4 +
        // quadrant.
        for (int k = 0; k < 60; k++) subbands[k] = quadrant(regions[SUBBANDS[k] / 4], SUBBANDS[k] / 4, SUBBANDS[k] % 4);

        double[][] bins = binWidths(data, width, subbands, bitrate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marker(out, SOI);
        // This NIST_COM comment carries the PPI line that ppi later reads back.
        segment(out, COM, ("NIST_COM 9\nPIX_WIDTH " + width + "\nPIX_HEIGHT " + height + "\nPIX_DEPTH 8\nPPI " + ppi
                + "\nLOSSY 1\nCOLORSPACE GRAY\nCOMPRESSION WSQ\nWSQ_BITRATE " + bitrate).getBytes(StandardCharsets.US_ASCII));
        if (comment != null) segment(out, COM, comment.getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // The full filter lengths are 9 and 7, rebuilt from half-filters of 5 and 4 taps.
        table.write(LOWPASS.length * 2 - 1);
        table.write(HIGHPASS.length * 2 - 1);
        for (double[] filter : new double[][] {LOWPASS, HIGHPASS}) {
            for (double tap : filter) {
                // Each tap is written as a sign byte, exponent 9, then its magnitude times 10^9 as
                // four big-endian bytes.
                long value = Math.round(Math.abs(tap) * 1e9);
                table.write(tap < 0 ? 1 : 0);
                table.write(9);
                for (int shiftBits = 24; shiftBits >= 0; shiftBits -= 8) table.write((int) (value >> shiftBits));
            }
        }
        segment(out, DTT, table.toByteArray());

        table.reset();
        writeScaled(table, scaled(BIN_CENTER));
        // The table holds 64 pairs of bin width and zero bin width; the pairs from 60 to 63 have
        // no subband and are written as zeros.
        for (int k = 0; k < 64; k++) {
            writeScaled(table, k < 60 ? bins[k] : scaled(0));
            writeScaled(table, k < 60 ? bins[60 + k] : scaled(0));
        }
        segment(out, DQT, table.toByteArray());

        table.reset();
        // The frame header holds the black and white levels, then height before width, then the
        // normalisation shift and scale.
        table.write(0); // black
        table.write(255); // white
        short16(table, height);
        short16(table, width);
        writeScaled(table, shift);
        writeScaled(table, scale);
        table.write(2); // WSQ encoder number
        short16(table, 0); // software implementation number
        segment(out, SOF, table.toByteArray());

        for (int block = 0; block < 3; block++) {
            int[] symbols = symbols(data, width, subbands, bins, BLOCKS[block], BLOCKS[block + 1]);
            // A block whose subbands are all uncoded yields no symbols, and so gets neither a
            // table nor a block.
            if (symbols.length > 0) huffmanBlock(out, block, symbols);
        }
        marker(out, EOI);
        return out.toByteArray();
    }

    /**
     * One level of the 1-D analysis in place over n samples from start, step apart: the lowpass
     * half (the even samples' filter outputs, ceil(n / 2) of them) then the highpass half, or the
     * highpass half first when inverted. The signal is extended by whole-sample symmetry.
     */
    private static void analyse(double[] data, int start, int step, int n, boolean inverted) {
        // A copy of the line is filtered so that outputs written into data never feed later taps.
        double[] line = new double[n];
        for (int i = 0; i < n; i++) line[i] = data[start + i * step];
        int lows = (n + 1) / 2;
        int highs = n / 2;
        for (int i = 0; i < n; i++) {
            double[] filter = i % 2 == 0 ? LOWPASS : HIGHPASS;
            double value = filter[0] * line[i];
            // The filter is symmetric, so tap t applies to both neighbours i - t and i + t.
            for (int t = 1; t < filter.length; t++) value += filter[t] * (line[reflect(i - t, n)] + line[reflect(i + t, n)]);
            // Even i goes to slot i / 2 and odd i to lows + i / 2: for n = 5, lows is 3 and i = 3
            // lands at slot 4. When inverted, the highpass half takes the front.
            int position = i % 2 == 0 ? (inverted ? highs : 0) + i / 2 : (inverted ? 0 : lows) + i / 2;
            data[start + position * step] = value;
        }
    }

    private static int reflect(int i, int n) {
        // Without this case, n = 1 would loop forever, since 2 * (n - 1) - i just negates i.
        if (n == 1) return 0;
        while (i < 0 || i >= n) i = i < 0 ? -i : 2 * (n - 1) - i;
        return i;
    }

    /**
     * Bin widths (the first 60 entries) and zero bin widths (the next 60) of the subbands for the
     * asked bit rate in bits a pixel; a zero width marks a subband that is not coded.
     */
    private static double[][] binWidths(double[] data, int width, int[][] subbands, double bitrate) {
        double[] variance = new double[60];
        double[] relative = new double[60];
        boolean[] coded = new boolean[60];
        for (int k = 0; k < 60; k++) {
            int[] r = subbands[k];
            // The variance is taken over the subband's central part.
            int x0 = r[2] / 8, y0 = 9 * r[3] / 32, w = 3 * r[2] / 4, h = 7 * r[3] / 16;
            // When the window holds fewer than two samples, the whole subband is used instead.
            if (w * h < 2) {
                x0 = 0;
                y0 = 0;
                w = r[2];
                h = r[3];
            }
            double sum = 0, squares = 0;
            for (int y = y0; y < y0 + h; y++) {
                for (int x = x0; x < x0 + w; x++) {
                    double value = data[(r[1] + y) * width + r[0] + x];
                    sum += value;
                    squares += value * value;
                }
            }
            int n = w * h;
            // This is the unbiased sample variance; fewer than two samples give 0, which leaves
            // the subband uncoded.
            variance[k] = n < 2 ? 0 : (squares - sum * sum / n) / (n - 1);
            coded[k] = variance[k] >= 1.01;
            double weight = k == 52 || k == 56 ? 1.32 : k == 53 || k == 58 || k == 55 || k == 59 ? 1.08 : k == 54 || k == 57 ? 1.42 : 1;
            // Every coded subband from 4 on has variance of at least 1.01, so its log is positive.
            // Subbands 52-59 take the weights picked above, and all others take weight 1.
            relative[k] = k < 4 ? 1 : 10 / (weight * Math.log(variance[k]));
        }
        double q;
        boolean dropped;
        // The loop repeats because q depends on which subbands are coded, and dropping one changes
        // q.
        do {
            double s = 0, logProduct = 0;
            for (int k = 0; k < 60; k++) {
                if (!coded[k]) continue;
                double m = k < 4 ? 1 / 1024.0 : k < 52 ? 1 / 256.0 : 1 / 16.0;
                s += m;
                logProduct += m * Math.log(Math.sqrt(variance[k]) / relative[k]);
            }
            // A higher bitrate gives a larger q, and so narrower bins, since each width is
            // relative / q; with nothing coded, q is 1.
            q = s == 0 ? 1 : Math.pow(2, bitrate / s - 1) / 2.5 / Math.exp(logProduct / s);
            dropped = false;
            for (int k = 0; k < 60; k++) {
                // A subband whose bin is wider than five deviations would quantize to zeros.
                if (coded[k] && relative[k] / q >= 5 * Math.sqrt(variance[k])) {
                    coded[k] = false;
                    dropped = true;
                }
            }
        } while (dropped);
        double[][] bins = new double[120][];
        for (int k = 0; k < 60; k++) {
            // An uncoded subband gets width 0, which symbols tests to skip it.
            bins[k] = scaled(coded[k] ? relative[k] / q : 0);
            // The zero bin is 1.2 times the rounded bin width, so the pair written to the table
            // matches what symbols quantizes with.
            bins[60 + k] = scaled(1.2 * bins[k][2]);
        }
        return bins;
    }

    /**
     * The Huffman symbols of one block, as symbol, extra bits and their count: runs of zeros
     * (1-100, or 105 and 106 with the run in 8 or 16 bits), values -73..74 as 180 + value, and
     * larger values as 101-104 with the magnitude in 8 or 16 bits.
     */
    private static int[] symbols(double[] data, int width, int[][] subbands, double[][] bins, int first, int end) {
        // Holds triples of symbol, extra-bit value and extra-bit count, and grows on demand.
        int[] out = new int[48];
        int count = 0, zeros = 0;
        for (int k = first; k < end; k++) {
            double bin = bins[k][2], zero = bins[60 + k][2];
            if (bin == 0) continue;
            int[] r = subbands[k];
            for (int y = 0; y < r[3]; y++) {
                for (int x = 0; x < r[2]; x++) {
                    double a = data[(r[1] + y) * width + r[0] + x];
                    // Dead-zone quantization: values within half a zero bin become 0. With bin 2
                    // and zero bin 2.4, a value of 5.0 gives floor(3.8 / 2) + 1 = 2.
                    int p = a > zero / 2 ? (int) Math.floor((a - zero / 2) / bin) + 1
                            : a < -zero / 2 ? (int) Math.ceil((a + zero / 2) / bin) - 1 : 0;
                    // Clamped so that the magnitude fits the 16-bit escape.
                    p = Math.max(-65535, Math.min(65535, p));
                    if (p == 0) {
                        zeros++;
                        continue;
                    }
                    // Makes room for the pending run, split every 65535 zeros, plus this value,
                    // before either is written.
                    if (count + 3 * (zeros / 65535 + 3) > out.length) out = Arrays.copyOf(out, 2 * out.length + 3 * (zeros / 65535 + 3));
                    // Zero runs carry across subbands within a block and are flushed only before a
                    // non-zero value or at the end of the block.
                    if (zeros > 0) count = run(out, count, zeros);
                    zeros = 0;
                    // For example, p = 10 is symbol 190 with no extra bits, and p = -300 is 104
                    // with 300 in 16 bits.
                    out[count++] = p >= -73 && p <= 74 ? 180 + p : Math.abs(p) < 256 ? (p > 0 ? 101 : 102) : (p > 0 ? 103 : 104);
                    out[count++] = Math.abs(p);
                    out[count++] = p >= -73 && p <= 74 ? 0 : Math.abs(p) < 256 ? 8 : 16;
                }
            }
        }
        // A trailing run is flushed so that the block ends with its zeros.
        if (zeros > 0) {
            out = Arrays.copyOf(out, count + 3 * (zeros / 65535 + 1));
            count = run(out, count, zeros);
        }
        return Arrays.copyOf(out, count);
    }

    private static int run(int[] out, int count, int zeros) {
        // 70000 zeros are sent as 106 with 65535, then 106 with 4465.
        while (zeros > 65535) {
            out[count++] = 106;
            out[count++] = 65535;
            out[count++] = 16;
            zeros -= 65535;
        }
        out[count++] = zeros <= 100 ? zeros : zeros < 256 ? 105 : 106;
        out[count++] = zeros;
        out[count++] = zeros <= 100 ? 0 : zeros < 256 ? 8 : 16;
        return count;
    }

    /** Writes a Huffman table made from the symbol counts (codes at most 16 bits), then the block. */
    private static void huffmanBlock(ByteArrayOutputStream out, int id, int[] symbols) {
        long[] frequency = new long[257];
        // Only symbol ids are counted: every third entry.
        for (int i = 0; i < symbols.length; i += 3) frequency[symbols[i]]++;
        frequency[256] = 1; // reserves the all-ones code, which the padding uses
        int[] length = codeLengths(frequency);
        int[] counts = new int[258];
        // counts[len] is the number of symbols with each code length; length 0, for unused
        // symbols, is cleared.
        for (int s = 0; s < 257; s++) counts[length[s]]++;
        counts[0] = 0;
        // Limit the lengths to 16 bits, as JPEG does.
        for (int i = 257; i > 16; i--) {
            // Two codes at an overlong length become one code a level up, and a shorter code
            // splits in two, so the code stays complete.
            while (counts[i] > 0) {
                int j = i - 2;
                while (counts[j] == 0) j--;
                counts[i] -= 2;
                counts[i - 1]++;
                counts[j + 1] += 2;
                counts[j]--;
            }
        }
        // The reserved code is taken from the longest length, so no symbol gets the last, all-ones
        // code.
        int longest = 16;
        while (counts[longest] == 0) longest--;
        counts[longest]--; // the reserved symbol's code
        // The most frequent symbols take the shortest codes; within a length, in symbol order.
        Integer[] order = new Integer[256];
        for (int s = 0; s < 256; s++) order[s] = s;
        // Arrays.sort on objects is stable, so equal frequencies keep symbol order; unused symbols
        // sort last, and the counts run out before reaching them.
        Arrays.sort(order, (a, b) -> Long.compare(frequency[b], frequency[a]));
        int[] codeLength = new int[256];
        int next = 0;
        for (int len = 1; len <= 16; len++) {
            for (int c = 0; c < counts[len]; c++) codeLength[order[next++]] = len;
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        table.write(id);
        for (int len = 1; len <= 16; len++) table.write(counts[len]);
        int[] code = new int[256];
        int value = 0;
        // Canonical codes: within one length, codes rise by one in symbol order, and moving to the
        // next length appends a 0 bit.
        for (int len = 1; len <= 16; len++) {
            for (int s = 0; s < 256; s++) {
                if (codeLength[s] == len) {
                    table.write(s);
                    code[s] = value++;
                }
            }
            value <<= 1;
        }
        segment(out, DHT, table.toByteArray());
        marker(out, SOB);
        // The block header has length 3, then the id of the table this block uses.
        short16(out, 3);
        out.write(id);
        BitWriter bits = new BitWriter(out);
        for (int i = 0; i < symbols.length; i += 3) {
            // Each symbol's code is followed by its extra bits, most significant first.
            bits.write(code[symbols[i]], codeLength[symbols[i]]);
            bits.write(symbols[i + 1], symbols[i + 2]);
        }
        // The padding ones are a prefix of the reserved all-ones code, so they never decode as a
        // symbol.
        bits.padWithOnes();
    }

    /** Huffman code lengths of the symbols with a non-zero frequency (0 for the others). */
    private static int[] codeLengths(long[] frequency) {
        int n = frequency.length;
        // There is room for the n leaves and up to n - 1 merged nodes.
        long[] weight = Arrays.copyOf(frequency, 2 * n);
        int[] parent = new int[2 * n];
        boolean[] merged = new boolean[2 * n];
        int nodes = n;
        while (true) {
            int a = -1, b = -1;
            // Scans for the two lightest unmerged nodes with non-zero weight: a is the lightest
            // and b the second lightest.
            for (int i = 0; i < nodes; i++) {
                if (merged[i] || weight[i] == 0) continue;
                if (a < 0 || weight[i] < weight[a]) {
                    b = a;
                    a = i;
                } else if (b < 0 || weight[i] < weight[b]) {
                    b = i;
                }
            }
            // huffmanBlock always adds the reserved symbol, so at least two leaves exist and every
            // used symbol ends with a length of 1 or more.
            if (b < 0) break;
            weight[nodes] = weight[a] + weight[b];
            merged[a] = merged[b] = true;
            parent[a] = parent[b] = nodes++;
        }
        int[] length = new int[n];
        for (int s = 0; s < n; s++) {
            if (frequency[s] == 0) continue;
            // A leaf's length is the number of merges above it.
            for (int i = s; merged[i]; i = parent[i]) length[s]++;
        }
        return length;
    }

    /** Bits, most significant first, with a zero byte stuffed after each 0xFF. */
    private static final class BitWriter {
        private final ByteArrayOutputStream out;
        /**
         * buffer holds count pending bits, and count stays below 8.
         */
        private int buffer, count;

        BitWriter(ByteArrayOutputStream out) {
            this.out = out;
        }

        void write(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                buffer = buffer << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(buffer);
                    // The stuffed zero keeps coded data from reading as a marker.
                    if (buffer == 0xff) out.write(0);
                    buffer = 0;
                    count = 0;
                }
            }
        }

        /**
         * Fills the last partial byte with 1 bits; does nothing when already byte-aligned.
         */
        void padWithOnes() {
            while (count != 0) write(1, 1);
        }
    }

    /**
     * A value as WSQ stores it: an exponent e and a 16-bit integer v with value = v / 10^e, e as
     * large as v allows. Gives {e, v, the value stored}.
     */
    private static double[] scaled(double value) {
        // For 0.44, the exponent rises while the next power still fits 16 bits: 44000 fits and
        // 440000 does not, so e = 5 and v = 44000. Zero keeps exponent 0.
        int exponent = 0;
        while (exponent < 9 && value != 0 && Math.round(value * Math.pow(10, exponent + 1)) <= 0xffff) exponent++;
        // A value too large for 16 bits even at exponent 0 is clamped to 65535.
        long stored = Math.min(0xffff, Math.round(value * Math.pow(10, exponent)));
        return new double[] {exponent, stored, stored / Math.pow(10, exponent)};
    }

    private static void writeScaled(ByteArrayOutputStream out, double[] scaled) {
        // Writes one exponent byte, then the 16-bit integer.
        out.write((int) scaled[0]);
        short16(out, (int) scaled[1]);
    }

    private static void short16(ByteArrayOutputStream out, int value) {
        // Big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of its argument.
        out.write(value >> 8);
        out.write(value);
    }

    private static void marker(ByteArrayOutputStream out, int marker) {
        short16(out, marker);
    }

    private static void segment(ByteArrayOutputStream out, int marker, byte[] body) {
        marker(out, marker);
        short16(out, body.length + 2);
        out.write(body, 0, body.length);
    }

    /**
     * For reading back: the PPI line of the NIST_COM comment before the frame header, or -1 where
     * there is none.
     */
    static int ppi(byte[] data) {
        // Starts after the two-byte SOI and walks segments by their length fields.
        for (int at = 2; at + 4 <= data.length; ) {
            int marker = (data[at] & 0xff) << 8 | (data[at + 1] & 0xff);
            int length = (data[at + 2] & 0xff) << 8 | (data[at + 3] & 0xff);
            // Stops at the frame header, so only comments written before it are searched.
            if (marker == SOF) break;
            if (marker == COM) {
                // The text length is clipped to the bytes actually present.
                String text = new String(data, at + 4, Math.min(length - 2, data.length - at - 4), StandardCharsets.US_ASCII);
                if (text.startsWith("NIST_COM")) {
                    for (String line : text.split("\n")) {
                        // Returns from the first NIST_COM comment that has a PPI line; a
                        // non-number there throws NumberFormatException.
                        if (line.startsWith("PPI ")) return Integer.parseInt(line.substring(4).trim());
                    }
                }
            }
            // Skips the 2 marker bytes plus the segment length, which already includes its own two
            // bytes.
            at += 2 + length;
        }
        return -1;
    }
}
