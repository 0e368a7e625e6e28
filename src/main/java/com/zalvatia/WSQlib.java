/*
 * Gives callers one object with byte-array entry points for WSQ, JPEG 2000, PNM and NIST Type-8
 * bit images. WSQ is read by JNBIS and written by WsqEncoder. JPEG 2000 goes to Jpeg2000 with a
 * binary PPM in between. Compressed Type-8 data goes to TwelveMonkeys' CCITT streams reached by
 * reflection, while PNM is parsed here by readPnm with PnmReader. The shared helpers gray,
 * packBits and unpackBits convert between planar RGB, gray bytes and padded one-bit rows. Every
 * decoder fills properties the same way, and nothing is kept between calls.
 */
package com.zalvatia;

import org.jnbis.api.model.Bitmap;
import org.jnbis.internal.WsqDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

/**
 * Encoders and decoders for the formats that MainActivity opens and saves itself. Gray images are
 * one byte per pixel, row-major; colour images are planar: all red bytes, then all green, then all
 * blue. Decoders fill properties with width, height and ppi (-1 where the format holds none).
 */
public class WSQlib {

    // ---- WSQ: decoded by JNBIS, encoded by WsqEncoder ----

    public byte[] WSQ_decode_stream(byte[] data, int[] properties) {
        // JNBIS gives the pixels back as gray bytes, one per pixel, row by row.
        Bitmap image = new WsqDecoder().decode(data);
        properties[0] = image.getWidth();
        properties[1] = image.getHeight();
        properties[2] = WsqEncoder.ppi(data); // JNBIS gives no ppi
        return image.getPixels();
    }

    public byte[] WSQ_encode_stream(byte[] gray, int width, int height, double bitrate, int ppi, String comment) {
        // bitrate is in bits a pixel; a null comment leaves out the second COM segment.
        return WsqEncoder.encode(gray, width, height, bitrate, ppi, comment);
    }

    // ---- JPEG 2000: JP2 file and JPC codestream, handed on to JJ2000 ----

    public byte[] JP2_decode_stream(byte[] data, int[] properties) throws IOException {
        return Jpeg2000.decode(data, properties);
    }

    /**
     * Shares the JP2 path, since Jpeg2000.decode itself tells a JP2 file from a bare codestream.
     */
    public byte[] JPC_decode_stream(byte[] data, int[] properties) throws IOException {
        return Jpeg2000.decode(data, properties);
    }

    public byte[] JP2_encode_stream(byte[] rgb, int width, int height) {
        return jpeg2000(rgb, width, height, true);
    }

    public byte[] JPC_encode_stream(byte[] rgb, int width, int height) {
        return jpeg2000(rgb, width, height, false);
    }

    private byte[] jpeg2000(byte[] rgb, int width, int height, boolean fileFormat) {
        try {
            // The planar RGB is first interleaved into a binary PPM, which is the input that
            // JJ2000's encoder reads.
            return Jpeg2000.encode(PPM_encode_stream(rgb, width, height), fileFormat);
        } catch (IOException e) {
            // IOException is rethrown unchecked, so the JPEG 2000 encode methods declare no
            // exception.
            throw new IllegalStateException(e);
        }
    }

    // ---- PNM: PBM (P1, P4), PGM (P2, P5), PPM (P3, P6) ----

    public byte[] PBM_decode_stream(byte[] data, int[] properties) throws IOException {
        // P1 is the plain form and P4 the raw one; both give gray bytes of 0 or 255.
        return readPnm(data, properties, '1', '4');
    }

    public byte[] PGM_decode_stream(byte[] data, int[] properties) throws IOException {
        return readPnm(data, properties, '2', '5');
    }

    public byte[] PPM_decode_stream(byte[] data, int[] properties) throws IOException {
        // Gives planar RGB: three planes of width * height bytes each.
        return readPnm(data, properties, '3', '6');
    }

    public byte[] PPM_encode_stream(byte[] rgb, int width, int height) {
        int pixels = width * height;
        byte[] header = ("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[header.length + 3 * pixels];
        System.arraycopy(header, 0, out, 0, header.length);
        // Interleaves the planes: pixel i takes red from rgb[i], green from rgb[pixels + i] and
        // blue from rgb[2 * pixels + i]. maxval 255 keeps each sample at one byte.
        for (int i = 0; i < pixels; i++) {
            for (int c = 0; c < 3; c++) {
                out[header.length + 3 * i + c] = rgb[c * pixels + i];
            }
        }
        return out;
    }

    public byte[] PGM_encode_stream(byte[] rgb, int width, int height) {
        // Gray is the truncated mean of the three planes; raw P5 with maxval 255 stores one byte a
        // pixel, row by row.
        return concat(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII), gray(rgb, width * height));
    }

    public byte[] PBM_encode_stream(byte[] rgb, int width, int height) {
        // P4 has no maxval line; packBits turns gray below 128 into a 1 bit, which PBM reads as
        // black.
        return concat(("P4\n" + width + " " + height + "\n").getBytes(StandardCharsets.US_ASCII),
                packBits(gray(rgb, width * height), width, height));
    }

    /** Reads a PNM of the given plain or raw magic number; gives gray bytes, or planar RGB for PPM. */
    private static byte[] readPnm(byte[] data, int[] properties, char plain, char raw) throws IOException {
        PnmReader in = new PnmReader(data);
        String magic = in.token();
        // The magic must be exactly P plus one of the two given digits, so a P6 file passed to
        // PGM_decode_stream is refused.
        if (magic.length() != 2 || magic.charAt(0) != 'P' || (magic.charAt(1) != plain && magic.charAt(1) != raw)) {
            throw new IOException("Not a P" + plain + " or P" + raw + " file: " + magic);
        }
        // The plain digit decides the family, so bitmap and channels hold for its raw variant too.
        boolean bitmap = plain == '1';
        int channels = plain == '3' ? 3 : 1;
        int width = Integer.parseInt(in.token());
        int height = Integer.parseInt(in.token());
        // PBM has no maxval token, so 1 is used.
        int maxval = bitmap ? 1 : Integer.parseInt(in.token());
        properties[0] = width;
        properties[1] = height;
        properties[2] = -1; // PNM holds no resolution
        int pixels = width * height;
        // position is the last character of the final header token, so position + 1 is that
        // whitespace and position + 2 is the first sample byte.
        int start = in.position + 2; // one whitespace character ends the header of a raw file
        // Raw PBM is packed bits, so it goes through unpackBits rather than the sample loop.
        if (magic.charAt(1) == '4') {
            return unpackBits(data, start, width, height);
        }
        byte[] out = new byte[channels * pixels];
        for (int i = 0; i < pixels; i++) {
            for (int c = 0; c < channels; c++) {
                int value;
                if (bitmap) {
                    value = in.bit() == 1 ? 0 : 255; // 1 is black
                } else {
                    int sample = channels * i + c;
                    // Plain files read one decimal token per sample. Raw files index data
                    // directly: one byte a sample when maxval is below 256, otherwise two
                    // big-endian bytes.
                    if (magic.charAt(1) == plain) {
                        value = Integer.parseInt(in.token());
                    } else if (maxval < 256) {
                        value = data[start + sample] & 0xff;
                    } else {
                        value = ((data[start + 2 * sample] & 0xff) << 8) | (data[start + 2 * sample + 1] & 0xff);
                    }
                    // Rescales to 0..255 with rounding: for maxval 15, a value of 7 gives (1785 +
                    // 7) / 15 = 119.
                    value = (value * 255 + maxval / 2) / maxval;
                }
                // Stored in planar order: channel c of pixel i goes to c * pixels + i.
                out[c * pixels + i] = (byte) value;
            }
        }
        return out;
    }

    /** Reads the whitespace-separated tokens of a PNM header and plain body, skipping comments. */
    private static final class PnmReader {
        private final byte[] data;
        int position; // index of the last character read

        PnmReader(byte[] data) {
            this.data = data;
            // Starts before the first byte so that the first call to next reads index 0.
            this.position = -1;
        }

        private int next() throws IOException {
            // Running out of data anywhere in the header or a plain body is reported as
            // IOException.
            if (++position >= data.length) throw new IOException("PNM data ends early");
            // A '#' skips to the end of its line; the newline or carriage return is returned, and
            // callers treat it as whitespace.
            if (data[position] == '#') {
                while (data[position] != '\n' && data[position] != '\r') {
                    if (++position >= data.length) throw new IOException("PNM data ends early");
                }
            }
            return data[position];
        }

        private int nextNonSpace() throws IOException {
            int c = next();
            while (Character.isWhitespace(c)) c = next();
            return c;
        }

        String token() throws IOException {
            StringBuilder token = new StringBuilder().append((char) nextNonSpace());
            // Looks one byte ahead, so the whitespace or '#' that ends the token is left unread
            // for the next call.
            while (position + 1 < data.length && !Character.isWhitespace(data[position + 1]) && data[position + 1] != '#') {
                token.append((char) next());
            }
            return token.toString();
        }

        /** A plain PBM pixel: '0' or '1', which need no whitespace between them. */
        int bit() throws IOException {
            // Gives 0 or 1 from the digit; because whitespace is skipped, "0 1" and "01" both give
            // two pixels.
            return nextNonSpace() - '0';
        }
    }

    // ---- ANSI/NIST-ITL 1-2000 Type-8 signature image data (field 8.008) ----

    public byte[] CreateNISTType8UncompressedBinaryFieldfromImage(byte[] gray, int width, int height) {
        // The same packing as raw PBM: rows padded to whole bytes, with 1 for black.
        return packBits(gray, width, height);
    }

    public byte[] CreateImageFromNISTType8UncompressedBinaryField(byte[] data, int width, int height) {
        // data must hold (width + 7) / 8 * height bytes, starting at index 0.
        return unpackBits(data, 0, width, height);
    }

    /** The same bit image coded with ANSI/EIA-538-1988 facsimile compression (CCITT Group 4). */
    public byte[] CreateNISTType8CompressedBinaryFieldfromImage(byte[] gray, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The encoder stream gets the output, width, height, type 4, fill order 1 and no options.
        // out is read only after try-with-resources has closed the stream.
        try (OutputStream g4 = (OutputStream) ccittFax("Encoder",
                new Class<?>[] {OutputStream.class, int.class, int.class, int.class, int.class, long.class}, out, width, height, 4, 1, 0L)) {
            g4.write(packBits(gray, width, height));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public byte[] CreateImageFromNISTType8CompressedBinaryField(byte[] data, int width, int height) throws IOException {
        // Exactly one packed bit image is read; readFully throws EOFException if the decoder stops
        // short of it.
        byte[] bits = new byte[(width + 7) / 8 * height];
        try (InputStream g4 = (InputStream) ccittFax("Decoder",
                new Class<?>[] {InputStream.class, int.class, int.class, long.class}, new ByteArrayInputStream(data), width, 4, 0L)) {
            new DataInputStream(g4).readFully(bits);
        }
        return unpackBits(bits, 0, width, height);
    }

    /**
     * TwelveMonkeys' CCITT streams are package-private classes with public constructors, reached
     * here by reflection. The callers ask for T.6 (type 4) coding, most significant bit first
     * (fill order 1), no options.
     */
    private static Object ccittFax(String kind, Class<?>[] parameters, Object... arguments) {
        try {
            // The class name is built from kind, so kind must be "Encoder" or "Decoder".
            Class<?> type = Class.forName("com.twelvemonkeys.imageio.plugins.tiff.CCITTFax" + kind + "Stream");
            Constructor<?> constructor = type.getConstructor(parameters);
            // setAccessible allows the call even though the class itself is not public.
            constructor.setAccessible(true);
            return constructor.newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, including the class not being found, becomes
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    // ---- Shared pixel helpers ----

    /** The integer mean of each pixel's red, green and blue, as MainActivity computes gray. */
    private static byte[] gray(byte[] rgb, int pixels) {
        byte[] gray = new byte[pixels];
        for (int i = 0; i < pixels; i++) {
            // For red 10, green 20 and blue 40, gray is 70 / 3 = 23, truncated.
            gray[i] = (byte) (((rgb[i] & 0xff) + (rgb[pixels + i] & 0xff) + (rgb[2 * pixels + i] & 0xff)) / 3);
        }
        return gray;
    }

    /** One bit a pixel, 1 for black (gray below 128), most significant bit first, rows padded to bytes. */
    private static byte[] packBits(byte[] gray, int width, int height) {
        // For width 10, each row takes 2 bytes; the last 6 bits of the second byte stay 0.
        int rowBytes = (width + 7) / 8;
        byte[] bits = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((gray[y * width + x] & 0xff) < 128) {
                    // Pixel x sets bit 7 - x % 8 of byte x / 8 in its row, so x = 9 sets 0x40 in
                    // the second byte.
                    bits[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return bits;
    }

    /** Gray bytes from padded rows of bits starting at offset: 0 for a 1 bit (black), 255 for 0. */
    private static byte[] unpackBits(byte[] bits, int offset, int width, int height) {
        int rowBytes = (width + 7) / 8;
        byte[] gray = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The padding bits past width in each row are never read.
                boolean black = (bits[offset + y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0;
                gray[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return gray;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
