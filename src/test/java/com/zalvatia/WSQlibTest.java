/*
 * Checks WSQlib's codecs on small images built in memory: each test writes pixel bytes or a file
 * header by hand, runs an encoder or decoder, and compares the bytes or the decoded pixels. Every
 * decoder fills the shared properties array with width, height and a third value, which is -1 for
 * PNM, Type-8 and JPEG 2000 and the ppi for WSQ. Each decode overwrites that array, so a test
 * reads it right after the call it checks. Gray images are one byte per pixel, row by row, and
 * colour images are three such planes in a row.
 */
package com.zalvatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The rules of the formats that WSQlib codes itself or hands on. */
public class WSQlibTest {

    private final WSQlib library = new WSQlib();
    private final int[] properties = new int[3];

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Narrows each int to a byte, so tables can be written as 0..255 values such as 0x80 instead
     * of negative byte literals.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void pnmPlainAndRawHeadersWithCommentsAndMaxval() throws IOException {
        // With maxval 15 each sample is scaled to 0..255, a factor of 17 here: 1 gives 17, 8 gives
        // 136 and 15 gives 255.
        byte[] expected = bytes(0, 17, 255, 136, 68, 34);
        byte[] plain = library.PGM_decode_stream(ascii("P2\n# made by hand\n3 2 # size\n15\n0 1 15\n8 4 2\n"), properties);
        assertArrayEquals(expected, plain);
        assertArrayEquals(new int[] {3, 2, -1}, properties);
        // The raw form allows a comment right after the magic number, and the binary samples
        // follow the single whitespace after the maxval.
        byte[] raw = library.PGM_decode_stream(concat(ascii("P5 #c\n3 2\n15\n"), bytes(0, 1, 15, 8, 4, 2)), properties);
        assertArrayEquals(expected, raw);
        // Sixteen-bit raw samples, most significant byte first.
        assertArrayEquals(bytes(0, 255), library.PGM_decode_stream(concat(ascii("P5 2 1 65535\n"), bytes(0, 0, 255, 255)), properties));
        // PPM comes back planar: all red, then green, then blue.
        assertArrayEquals(bytes(1, 4, 2, 5, 3, 6), library.PPM_decode_stream(ascii("P3 2 1 255 1 2 3 4 5 6"), properties));
        assertArrayEquals(bytes(1, 4, 2, 5, 3, 6), library.PPM_decode_stream(concat(ascii("P6 2 1 255\n"), bytes(1, 2, 3, 4, 5, 6)), properties));
        // A PPM header handed to the PGM decoder is refused with an IOException rather than read
        // as gray.
        assertThrows(IOException.class, () -> library.PGM_decode_stream(ascii("P6 2 1 255\n"), properties));
    }

    @Test
    public void bilevelPolarityAndRowPadding() throws IOException {
        // Width 13: each row takes 2 bytes; 1 is black, the first pixel the most significant bit.
        byte[] gray = new byte[13 * 2];
        java.util.Arrays.fill(gray, (byte) 255);
        gray[0] = 0;
        gray[12] = 127;
        gray[13 + 8] = 0;
        // Pixels below 128 become set bits, so 0 and 127 are black and 255 is white. Pixel 12
        // lands in bit 0x08 of byte 1, and row 1's pixel 8 lands in bit 0x80 of byte 3.
        byte[] field = library.CreateNISTType8UncompressedBinaryFieldfromImage(gray, 13, 2);
        assertArrayEquals(bytes(0x80, 0x08, 0x00, 0x80), field);
        byte[] bilevel = gray.clone();
        // Decoding gives only 0 and 255, so the 127 pixel comes back as 0.
        bilevel[12] = 0;
        assertArrayEquals(bilevel, library.CreateImageFromNISTType8UncompressedBinaryField(field, 13, 2));
        // PBM: the plain form needs no space between bits, the raw one pads rows as Type-8 does.
        assertArrayEquals(bytes(0, 255, 255, 0), library.PBM_decode_stream(ascii("P1 2 2\n10\n0 1\n"), properties));
        assertArrayEquals(bilevel, library.PBM_decode_stream(concat(ascii("P4\n13 2\n"), field), properties));
        byte[] planar = new byte[3 * 13 * 2];
        // The PBM encoder takes three planes; all three hold the gray image here, so its output
        // matches the one-plane field.
        for (int c = 0; c < 3; c++) System.arraycopy(gray, 0, planar, c * 26, 26);
        assertArrayEquals(concat(ascii("P4\n13 2\n"), field), library.PBM_encode_stream(planar, 13, 2));
    }

    @Test
    public void compressedType8IsShorterAndDecodesToTheSameImage() throws IOException {
        int width = 100, height = 40;
        byte[] gray = new byte[width * height];
        for (int i = 0; i < gray.length; i++) {
            int x = i % width, y = i / width;
            gray[i] = (byte) (Math.abs(y - 20 - (int) (10 * Math.sin(x / 8.0))) < 2 ? 0 : 255); // a stroke
        }
        // The padded bit image is (100 + 7) / 8 * 40 = 520 bytes; the compressed field must come
        // in under that and still give back every pixel.
        byte[] compressed = library.CreateNISTType8CompressedBinaryFieldfromImage(gray, width, height);
        // MainActivity reads a field shorter than the padded bit image as compressed.
        assertTrue(compressed.length < (width + 7) / 8 * height);
        assertArrayEquals(gray, library.CreateImageFromNISTType8CompressedBinaryField(compressed, width, height));
    }

    @Test
    public void jpeg2000FileAndCodestream() throws IOException {
        byte[] planes = new byte[3 * 6 * 5];
        // i * 37 wraps in the byte cast, spreading values over the 90 samples of a 6 by 5 image in
        // three planes.
        for (int i = 0; i < planes.length; i++) planes[i] = (byte) (i * 37);
        byte[] jp2 = library.JP2_encode_stream(planes, 6, 5);
        byte[] jpc = library.JPC_encode_stream(planes, 6, 5);
        // JP2 starts with the signature box and holds the codestream; JPC is the bare codestream.
        assertArrayEquals(bytes(0, 0, 0, 12, 'j', 'P', ' ', ' ', 13, 10, 0x87, 10), java.util.Arrays.copyOf(jp2, 12));
        assertArrayEquals(bytes(0xff, 0x4f, 0xff, 0x51), java.util.Arrays.copyOf(jpc, 4));
        assertArrayEquals(planes, library.JP2_decode_stream(jp2, properties));
        assertArrayEquals(planes, library.JPC_decode_stream(jpc, properties));
        assertArrayEquals(new int[] {6, 5, -1}, properties);
    }

    @Test
    public void grayTiledLossyJp2FromAnotherEncoderGivesThreeEqualPlanes() throws IOException {
        byte[] file;
        try (java.io.InputStream in = getClass().getResourceAsStream("gray-tiled-lossy.jp2")) {
            file = in.readAllBytes();
        }
        byte[] planes = library.JP2_decode_stream(file, properties);
        int pixels = 23 * 17;
        assertArrayEquals(new int[] {23, 17, -1}, properties);
        // A gray file decodes to three identical planes of 23 * 17 = 391 bytes each, the same
        // layout as colour.
        assertArrayEquals(java.util.Arrays.copyOfRange(planes, 0, pixels), java.util.Arrays.copyOfRange(planes, pixels, 2 * pixels));
        assertArrayEquals(java.util.Arrays.copyOfRange(planes, 0, pixels), java.util.Arrays.copyOfRange(planes, 2 * pixels, 3 * pixels));
        // Close to the image it was made from: ((x * 11) ^ (y * 13)) % 256 at 20:1.
        long error = 0;
        // i % 23 is x and i / 23 is y; at x = 1, y = 1 the expected value is 11 ^ 13 = 6. The mean
        // error uses integer division.
        for (int i = 0; i < pixels; i++) error += Math.abs((planes[i] & 0xff) - ((i % 23 * 11) ^ (i / 23 * 13)) % 256);
        assertTrue(error / pixels < 16);
    }

    /** Fingerprint-like ridges: rings nine pixels apart. */
    static byte[] ridges(int width, int height) {
        byte[] gray = new byte[width * height];
        for (int i = 0; i < gray.length; i++) {
            // Distance from a centre at (width / 2, height / 1.7). Its sine gives 140 ± 90, so
            // every value lies in 50..230.
            double r = Math.hypot(i % width - width / 2.0, i / width - height / 1.7);
            gray[i] = (byte) (140 + 90 * Math.sin(2 * Math.PI * r / 9));
        }
        return gray;
    }

    static double psnr(byte[] expected, byte[] actual) {
        double squares = 0;
        for (int i = 0; i < expected.length; i++) {
            int difference = (expected[i] & 0xff) - (actual[i] & 0xff);
            squares += difference * difference;
        }
        // 10 log10(255² / mean squared error); identical images give a zero sum and an infinite
        // result.
        return 10 * Math.log10(255.0 * 255.0 * expected.length / squares);
    }

    @Test
    public void wsqBitrateSetsSizeAndFidelity() {
        byte[] gray = ridges(256, 240);
        byte[] low = library.WSQ_encode_stream(gray, 256, 240, 0.75, 500, null);
        byte[] high = library.WSQ_encode_stream(gray, 256, 240, 2.25, 500, null);
        assertTrue(high.length > 2 * low.length);
        // 256 * 240 = 61,440 pixels at under 1.2 bits each keeps the low stream below 9,216 bytes.
        assertTrue(low.length * 8.0 / (256 * 240) < 1.2);
        double lowPsnr = psnr(gray, library.WSQ_decode_stream(low, properties));
        double highPsnr = psnr(gray, library.WSQ_decode_stream(high, properties));
        assertTrue(lowPsnr > 28);
        assertTrue(highPsnr > lowPsnr + 8);
    }

    @Test
    public void wsqKeepsPpiAndCommentAndRefusesOtherData() {
        byte[] wsq = library.WSQ_encode_stream(ridges(128, 128), 128, 128, 0.75, 1000, "Example Imaging");
        library.WSQ_decode_stream(wsq, properties);
        assertArrayEquals(new int[] {128, 128, 1000}, properties);
        assertTrue(new String(wsq, StandardCharsets.ISO_8859_1).contains("Example Imaging"));
        // The WSQ decoder has no checked exception; it rejects PGM data with an unchecked one.
        assertThrows(RuntimeException.class, () -> library.WSQ_decode_stream(ascii("P5 1 1 255\n\0"), properties));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        // copyOf already holds a followed by zero padding, and b fills the padding.
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
