/*
 * Turns a PPM into a lossless JP2 file or bare codestream, and turns either of those back into
 * planar 8-bit RGB, by driving JJ2000. Both directions first build a ParameterList through
 * parameters, because the library reads options only from a list that has defaults. Encoding goes
 * out through temporary files and back, and both files are always deleted. Decoding chains
 * JJ2000's stages in memory: header, bitstream reader, entropy decoder, ROI descaler, dequantizer,
 * inverse wavelet and inverse component transform. It then copies each tile's samples into the
 * output planes. No state is kept between calls.
 */
package com.zalvatia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * JPEG 2000 Part 1 coding, handed on to JJ2000: the JP2 file format or the bare codestream (JPC).
 */
final class Jpeg2000 {

    private Jpeg2000() {
    }

    /**
     * A parameter list whose defaults are the given name and value pairs and the default of each
     * parameter that the modules describe; JJ2000 refuses to read a parameter without a default.
     */
    private static ParameterList parameters(String[] pairs, String[][]... modules) {
        ParameterList defaults = new ParameterList();
        // pairs must alternate name and value, so an odd length throws
        // ArrayIndexOutOfBoundsException; each value becomes a default.
        for (int i = 0; i < pairs.length; i += 2) defaults.put(pairs[i], pairs[i + 1]);
        for (String[][] module : modules) {
            // A null module array is skipped, so callers can pass optional parameter tables.
            if (module == null) continue;
            for (String[] parameter : module) {
                // Each module entry is read as name at index 0 and default at index 3; entries
                // with a null default add nothing.
                if (parameter[3] != null) defaults.put(parameter[0], parameter[3]);
            }
        }
        // The returned list starts empty and is layered over defaults, so later put calls override
        // values while any unset name falls back to its default.
        return new ParameterList(defaults);
    }

    /**
     * Codes a PPM image losslessly (reversible 5x3 wavelet and colour transform). JJ2000's encoder
     * reads and writes files only, so this goes through two temporary files.
     */
    static byte[] encode(byte[] ppm, boolean fileFormat) throws IOException {
        // Both files exist from here on; the finally block deletes them whether encoding succeeds
        // or throws.
        File input = File.createTempFile("jpeg2000", ".ppm");
        File output = File.createTempFile("jpeg2000", fileFormat ? ".jp2" : ".jpc");
        try {
            // The PPM must be written and closed before the encoder opens it by path.
            try (FileOutputStream out = new FileOutputStream(input)) {
                out.write(ppm);
            }
            // Every encoder parameter starts at its default; only input, output, lossless, file
            // format and verbosity are set here.
            ParameterList pl = parameters(new String[0], Encoder.getAllParameters());
            pl.put("i", input.getPath());
            pl.put("o", output.getPath());
            pl.put("lossless", "on");
            pl.put("file_format", fileFormat ? "on" : "off");
            pl.put("verbose", "off");
            Encoder encoder = new Encoder(pl);
            encoder.run();
            // A non-zero exit code from the encoder is turned into an IOException for the caller.
            if (encoder.getExitCode() != 0) throw new IOException("JPEG 2000 encoding failed");
            try (RandomAccessFile in = new RandomAccessFile(output, "r")) {
                // The whole coded file becomes the returned array, and it is read before finally
                // deletes it.
                byte[] coded = new byte[(int) in.length()];
                in.readFully(coded);
                return coded;
            }
        } finally {
            input.delete();
            output.delete();
        }
    }

    /**
     * Decodes a JP2 file or a bare codestream to planar RGB, 8 bits a sample; with fewer than three
     * components, the last one decoded fills the remaining planes.
     */
    static byte[] decode(byte[] data, int[] properties) throws IOException {
        // The decoder's own options at their defaults (decode everything, use the colour transform),
        // and those of its modules.
        String[] decoding = {"rate", "-1", "nbytes", "-1", "parsing", "on", "ncb_quit", "-1", "l_quit", "-1",
                "m_quit", "-1", "poc_quit", "off", "one_tp", "off", "comp_transf", "on"};
        // The list covers every module that the decoder chain built below reads options from.
        ParameterList pl = parameters(decoding, BitstreamReaderAgent.getParameterInfo(), EntropyDecoder.getParameterInfo(),
                ROIDeScaler.getParameterInfo(), Dequantizer.getParameterInfo(), InvCompTransf.getParameterInfo(),
                HeaderDecoder.getParameterInfo());
        // The byte array is wrapped as JJ2000's random-access input, with both the initial and the
        // maximum buffer size set to data.length.
        RandomAccessIO in = new ISRandomAccessIO(new ByteArrayInputStream(data), data.length, 1, data.length);
        FileFormatReader fileFormat = new FileFormatReader(in);
        fileFormat.readFileFormat();
        // readFileFormat tells a JP2 file from a bare codestream; only for JP2 does the input move
        // to the first codestream, and otherwise the header is read from where the reader left
        // off.
        if (fileFormat.JP2FFUsed) in.seek(fileFormat.getFirstCodeStreamPos());
        HeaderInfo info = new HeaderInfo();
        HeaderDecoder header = new HeaderDecoder(in, pl, info);
        DecoderSpecs specs = header.getDecoderSpecs();
        // The original bit depth of each component is needed by the dequantizer and the inverse
        // component transform below.
        int[] depth = new int[header.getNumComps()];
        for (int c = 0; c < depth.length; c++) depth[c] = header.getOriginalBitDepth(c);
        // Each stage is built on the one before it, in data order, so this sequence cannot be
        // reordered.
        BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, header, pl, specs, false, info);
        EntropyDecoder entropy = header.createEntropyDecoder(reader, pl);
        ROIDeScaler roi = header.createROIDeScaler(entropy, pl, specs);
        InverseWT wavelet = InverseWT.createInstance(header.createDequantizer(roi, depth, specs), specs);
        // The inverse wavelet is set to the resolution level that the bitstream reader decodes.
        wavelet.setImgResLevel(reader.getImgRes());
        // InvCompTransf is the last stage; the loops below read its output tile by tile.
        BlkImgDataSrc image = new InvCompTransf(new ImgDataConverter(wavelet, 0), specs, depth, pl);

        int width = image.getImgWidth();
        int height = image.getImgHeight();
        int pixels = width * height;
        properties[0] = width;
        properties[1] = height;
        properties[2] = -1; // the resolution boxes are not read
        byte[] planes = new byte[3 * pixels];
        // Tiles are visited row by row, and each tile-component is fetched whole as one block.
        Coord tiles = image.getNumTiles(null);
        DataBlkInt block = new DataBlkInt();
        for (int ty = 0; ty < tiles.y; ty++) {
            for (int tx = 0; tx < tiles.x; tx++) {
                image.setTile(tx, ty);
                int tile = image.getTileIdx();
                // At most three components are copied; a fourth or later component is not read.
                for (int c = 0; c < Math.min(3, image.getNumComps()); c++) {
                    // The request covers the whole tile-component from its top-left; a null data
                    // field lets the source supply the buffer.
                    block.ulx = 0;
                    block.uly = 0;
                    block.w = image.getTileCompWidth(tile, c);
                    block.h = image.getTileCompHeight(tile, c);
                    block.data = null;
                    // getInternCompData may return a progressive block, so it is asked again until
                    // a final one comes back.
                    do {
                        block = (DataBlkInt) image.getInternCompData(block, c);
                    } while (block.progressive);
                    // Samples are signed around the level shift, with fixed-point fraction bits.
                    int bits = image.getNomRangeBits(c);
                    // For 8 bits, levelShift is 128 and max is 255, so a shifted sample of -28
                    // becomes 100 and stays 100 after scaling. For 12 bits max is 4095, and 4095
                    // maps to 255.
                    int levelShift = 1 << (bits - 1);
                    int max = (1 << bits) - 1;
                    // x0 and y0 are the active tile's top-left in component c, less the image
                    // origin ceil-divided by that component's subsampling, which gives the tile's
                    // offset within the output plane.
                    int x0 = image.getCompULX(c) - (int) Math.ceil(image.getImgULX() / (double) image.getCompSubsX(c));
                    int y0 = image.getCompULY(c) - (int) Math.ceil(image.getImgULY() / (double) image.getCompSubsY(c));
                    for (int y = 0; y < block.h; y++) {
                        for (int x = 0; x < block.w; x++) {
                            int sample = (block.data[block.offset + y * block.scanw + x] >> image.getFixedPoint(c)) + levelShift;
                            // Clamped to 0..max because decoded samples can fall outside the
                            // nominal range.
                            sample = Math.max(0, Math.min(max, sample));
                            planes[c * pixels + (y0 + y) * width + x0 + x] = (byte) (sample * 255 / max);
                        }
                    }
                }
            }
        }
        // With one component, plane 1 copies plane 0 and then plane 2 copies plane 1, so gray
        // fills all three; with two components, only plane 2 copies plane 1.
        for (int plane = image.getNumComps(); plane < 3; plane++) {
            System.arraycopy(planes, (plane - 1) * pixels, planes, plane * pixels, pixels);
        }
        return planes;
    }
}
